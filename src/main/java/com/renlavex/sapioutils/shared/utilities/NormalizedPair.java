/*
 * Keeps a sample's mass, volume and concentration consistent under the rule mass = volume ×
 * concentration, reading them from a record's field map and writing them back. The constructor and
 * all three getters run recalculate, which fills in one missing or non-positive value from the
 * other two or, when all three are present but disagree, recomputes mass. The normalize and
 * concentrate methods then move the values toward targets, reporting problems through errored,
 * errorMessage or a false or NaN result rather than by throwing. setNormalizedValues is the final
 * step, pushing the valid values to the data record.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class NormalizedPair extends DataRecordMapPair
{
    private Double mass;
    private Double volume;
    private Double concentration;
    /**
     * Set by the constructor from the first recalculate and afterwards only ever set to true, so
     * once a step fails it stays true for the life of the object.
     */
    boolean errored = false;
    /**
     * Each failing method replaces this text, so it describes only the latest problem; recalculate
     * builds a fresh message that lists every invalid value.
     */
    public String errorMessage = "";

    public NormalizedPair(DataRecord dataRecord, Map<String, Object> dataRecordFields)
    {
        super(dataRecord, dataRecordFields);

        // The casts need these fields to hold Double values or be absent; a missing key leaves the
        // field null, which isValid treats as unusable.
        concentration = (Double) dataRecordFields.get("Concentration");
        volume = (Double) dataRecordFields.get("Volume");
        mass = (Double) dataRecordFields.get("TotalMass");

        errored = !recalculate();
    }

    public boolean recalculate()
    {
        // With all three present, m = c·v is enforced by trusting volume and concentration: for
        // c=2, v=5, m=8 the quotient is 1.25, so mass becomes 10. A quotient within 1e-6 of 1
        // leaves mass untouched.
        if(isValid(mass) && isValid(volume) && isValid(concentration))
        {
            Double quotent = concentration * volume / mass;
            if(!equals(quotent, 1.0))
            {
                //recompute the mass from volume and concentration
                this.mass = calcMass(volume, concentration);
            }
            return true;
        }
        else if(!isValid(mass) && isValid(volume) && isValid(concentration))
        {
            Double tempMass = calcMass(volume, concentration);
            // calcMass yields NaN only for invalid inputs, and equals treats two NaNs as equal, so
            // this test catches that result before it is stored.
            boolean success = !equals(tempMass, Double.NaN);
            if(success)
            {
                this.mass = tempMass;
            }
            return success;
        }
        else if(isValid(mass) && !isValid(volume) && isValid(concentration))
        {
            Double tempVolume = this.calcVolume(mass, concentration);
            boolean success = !equals(tempVolume, Double.NaN);
            if(success)
            {
                this.volume = tempVolume;
            }
            return success;
        }
        else if(isValid(mass) && isValid(volume) && !isValid(concentration))
        {
            Double tempConc = this.calcConcentration(volume, mass);
            boolean success = !equals(tempConc, Double.NaN);
            if(success)
            {
                this.concentration = tempConc;
            }
            return success;
        }
        else
        {
            //two or more values are not valid
            errored = true;
            // Reached when two or three values are null, zero or negative; the message names each
            // one, for example "(Mass=null)(Volume=0.0)".
            this.errorMessage = "Not enough values to calculate current values. Not valid: ";
            if(!isValid(this.mass))
            {
                this.errorMessage +=  "(Mass=" + this.mass + ")";
            }
            if(!isValid(this.volume))
            {
                this.errorMessage +=  "(Volume=" + this.volume + ")";
            }
            if(!isValid(this.concentration))
            {
                this.errorMessage +=  "(Concentration=" + this.concentration + ")";
            }
            return false;
        }
    }

    /**
     * Accepts targets either as three values whose c·v/m lies within 1e-6 of 1, or as a valid
     * volume and concentration with mass unusable so it can be derived; any other mix, including
     * three valid but inconsistent values, is rejected.
     */
    private boolean isValidNormalization(Double concentration, Double volume, Double mass)
    {
        if(isValid(mass) && isValid(volume) && isValid(concentration))
        {
            Double quotent = concentration * volume / mass;
            if(!equals(quotent, 1.0))
            {
                return false;
            }
            return true;
        }
        else if(isValid(volume) && isValid(concentration))
        {
            return true;
        }
        return false;
    }

    /**
     * Reaches the target mass by changing volume at the current concentration: with c=2, v=5 and
     * target 6, volume becomes 3. A target of 12 needs volume 6, more than the 5 present, so
     * errored is set, yet the new values are still stored.
     */
    public void normalizeMass(Double targetMass)
    {
        if(!isValid(targetMass))
        {
            errored = true;
            errorMessage = "Not a valid target mass.";
            return;
        }
        // recalculate must succeed first so concentration and volume are usable; when it fails
        // only mass is overwritten and the other two stay as they were.
        boolean passed = this.recalculate();
        if(!passed)
        {
            errored = true;
            errorMessage = "Cannot equalize the sample mass, concentration, and volume values. SETTING mass instead.";
            this.mass = targetMass;
            return;
        }
        Double newVolume = targetMass / this.concentration;
        if(newVolume > this.volume)
        {
            errored = true;
            errorMessage = "The new volume is greater than the starting volume for normalizing Mass.";
        }
        volume = newVolume;
        mass = targetMass;
    }

    /**
     * Keeps mass and changes volume: with m=10, v=5 and target concentration 4, volume becomes
     * 2.5, below 5, so it is flagged; target 1 gives volume 10 and passes. The values are applied
     * either way.
     */
    public void normalizeConcentration(Double targetConcentration)
    {
        if(!isValid(targetConcentration))
        {
            errored = true;
            errorMessage = "Not a valid target concentration.";
            return;
        }
        boolean passed = this.recalculate();
        if(!passed)
        {
            errored = true;
            errorMessage = "Cannot normalize the sample mass, concentration, and volume values. SETTING concentration instead.";
            this.concentration = targetConcentration;
            return;
        }
        Double newVolume = this.mass / targetConcentration;
        if(newVolume < this.volume)
        {
            errored = true;
            errorMessage = "The new volume is less than the starting volume for increasing concentration.";
        }
        volume = newVolume;
        concentration = targetConcentration;
    }

    public void normalizeVolume(Double targetVolume)
    {
        if(!isValid(targetVolume))
        {
            errored = true;
            errorMessage = "Not a valid target volume.";
            return;
        }
        boolean passed = this.recalculate();
        if(!passed)
        {
           errored = true;
           errorMessage = "Cannot normalize the sample mass, concentration, and volume values. SETTING volume instead.";
           this.volume = targetVolume;
           return;
        }
        // Growing the volume dilutes at constant mass, shrinking it keeps concentration and lowers
        // mass. With m=10, v=5, c=2: target 8 gives c=1.25, target 2 gives m=4.
        if(targetVolume > this.volume)
        {
            //if the new volume is bigger than the old volume, we change the concentration.
            Double newConcentration = this.mass / targetVolume;
            this.concentration = newConcentration;
            this.volume = targetVolume;
        }
        else
        {
            //If new volume is smaller than old volume, change the mass.
            Double newMass = this.concentration * targetVolume;
            this.mass = newMass;
            this.volume = targetVolume;
        }
    }

    /**
     * Function returns true if the target values are consistent and the target mass does not exceed the current mass, false otherwise.
     */
    public boolean normalize(Double targetConcentration, Double targetVolume, Double targetMass)
    {
        //the targets are consistent if mass equals volume * concentration, or if volume and concentration are both valid.
        boolean isValidNormalization = isValidNormalization(targetConcentration, targetVolume, targetMass);
        if(isValidNormalization)
        {
            if(targetMass==null)
            {
                //derive the target mass from the target volume and concentration.
                targetMass = calcMass(targetVolume, targetConcentration);
            }
            // getMass runs recalculate first, so the target is compared with the sample's
            // consistent current mass, or with NaN when that fails, which makes the test false.
            // With current mass 10, target 6 passes and target 12 takes the else branch.
            if(lessThanOrEquals(targetMass,this.getMass()))
            {
                this.mass = targetMass;
                // With one target unusable the other two derive it; for example mass 6 and
                // concentration 2 with no volume give volume 3.
                if (!isValid(targetVolume))
                {
                    this.volume = calcVolume(targetMass, targetConcentration);
                } else if (!isValid(targetConcentration))
                {
                    this.concentration = calcConcentration(targetVolume, targetMass);
                }
                else
                {
                    this.volume = targetVolume;
                    this.concentration = targetConcentration;
                }
                return true;
            }
            else
            {
                //In the case that there isn't enough mass available in the sample container to reach the normalization values.
                if (!isValid(targetVolume))
                {
                    this.volume = calcVolume(targetMass, targetConcentration);
                } else if (!isValid(targetConcentration))
                {
                    this.concentration = calcConcentration(targetVolume, targetMass);
                }
                else
                {
                    this.volume = targetVolume;
                    this.concentration = targetConcentration;
                }
                this.mass = targetMass;
                // errored is not set on this path and the targets are already applied, so this
                // false return is the caller's only signal.
                return false;
            }
        }
        else
        {
            // Unusable targets are copied in unchanged, nulls and zeros included, so a later
            // getter's recalculate may fail and return NaN.
            this.volume = targetVolume;
            this.concentration = targetConcentration;
            this.mass = targetMass;
        }

        return false;
    }

    public double concentrate(double addedConcentration, double targetConcentration)
    {
        boolean canRecalculate = recalculate();
        if(!canRecalculate)
        {
            //if the current volume and concentration values are not present, use the targetValues as the current values.
            this.concentration = targetConcentration;
            return Double.NaN;
        }

        // Mixing volume V at concentration C with x of stock at Ca gives Ct when x =
        // V(Ct−C)/(Ca−Ct): V=10, C=1, Ct=2, Ca=5 gives x=3.333 and total volume 13.333. Mass is
        // not touched here; the next recalculate sees c·v/m ≠ 1 and resets it to 26.67, which
        // equals 10 + 3.333×5.
        Double addedVolume = this.volume * (targetConcentration - this.concentration) / (addedConcentration - targetConcentration);
        this.concentration = targetConcentration;
        this.volume += addedVolume;
        return  addedVolume;
    }

    /**
     * Each calc helper returns NaN instead of null when an input is null, zero or negative, which
     * is why recalculate compares results against NaN.
     */
    private Double calcMass(Double volume, Double concentration)
    {
        if(isValid(volume) && isValid(concentration))
        {
            return volume * concentration;
        }
        return Double.NaN;
    }

    private Double calcVolume(Double mass, Double concentration)
    {
        if(isValid(mass) && isValid(concentration))
        {
            return mass / concentration;
        }
        return Double.NaN;
    }

    private Double calcConcentration(Double volume, Double mass)
    {
        if(isValid(volume) && isValid(mass))
        {
            return mass / volume;
        }
        return Double.NaN;
    }

    /**
     * Like the other two getters, this can change stored values through recalculate and returns
     * NaN, not null, when recalculate fails.
     */
    public Double getMass()
    {
        boolean passed = this.recalculate();
        if(!passed)
        {
            return Double.NaN;
        }
        return mass;
    }

    public Double getVolume()
    {
        boolean passed = this.recalculate();
        if(!passed)
        {
            return Double.NaN;
        }
        return volume;
    }

    public Double getConcentration()
    {
        boolean passed = this.recalculate();
        if(!passed)
        {
            return Double.NaN;
        }
        return concentration;
    }

    /**
     * Values within 1e-6 count as equal, so 5.0000005 ≤ 5 holds; a null or NaN on either side
     * gives false unless both sides are null or both NaN.
     */
    boolean lessThanOrEquals(Double first, Double second)
    {
        if(equals(first, second))
        {
            return true;
        }
        else if(equals(first, null) || equals(second, null))
        {
            return false;
        }
        else if(equals(first, Double.NaN) || equals(second, Double.NaN))
        {
            return false;
        }
        else if(first < second)
        {
            return true;
        }
        return false;
    }
    /**
     * Both null and both NaN count as equal; two infinities never do, even of the same sign;
     * otherwise values closer than 1e-6 are equal. A NaN against a number fails the distance test
     * and is unequal.
     */
    private static boolean equals(Double first, Double second)
    {
        if(first==null && second!=null)
        {
            return false;
        }
        else if(second==null && first!=null)
        {
            return false;
        }
        else if(second==null && first==null)
        {
            return true;
        }
        else if(second.isNaN() && first.isNaN())
        {
            return true;
        }
        else if(first.isInfinite() && second.isInfinite())
        {
            return false;
        }
        else if(Math.abs(first - second) < 0.000001)
        {
            return true;
        }

        return false;
    }

    public static boolean isValid(Double value)
    {
        // The 1e-6 tolerance rejects values such as 0.0000005 as zero, and NaN fails the
        // greater-than test, so it is invalid too.
        if(value!=null && !equals(value, 0.0) && value > 0.0)
        {
            //if its not null, and not zero, and not negative
            return true;
        }
        return false;
    }

    /**
     * Writes the valid values back to the data record, only for the fields present in its field map.
     * @throws RemoteException
     * @throws ServerException
     */
    public void setNormalizedValues(User user) throws RemoteException, ServerException
    {
        // Only keys already in the field map are written and invalid values are left out, so a
        // null or non-positive result never overwrites what the record holds.
        Map<String, Object> fields = super.getFields();
        Map<String, Object> newFields = new HashMap<String, Object>();
        //not setting the fields that do not need updating.
        if(fields.containsKey("Concentration") && isValid(this.concentration))
        {
            newFields.put("Concentration", this.concentration);
        }
        if(fields.containsKey("Volume") && isValid(this.volume))
        {
            newFields.put("Volume", this.volume);
        }
        if(fields.containsKey("TotalMass") && isValid(this.mass))
        {
            newFields.put("TotalMass", this.mass);
        }
        super.getDataRecord().setFields(newFields, user);
    }

}
