package com.renlavex.sapioutils.shared.utilities.recpairs;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

/**
 * The self-bounded type parameter makes aliquot return the implementing type, for example Plate or
 * Sample, without casts.
 */
interface CanAliquot<T extends CanAliquot<T>> extends RecMapPair {

    /**
     * This is a sentinel, not a volume; a negative value means take everything left in the source.
     */
    public double REMOVE_ALL_VOLUME = -1;

    /**
     * Aliquot the given volume amount from objects of this class.
     * If REMOVE_ALL_VOLUME is passed, remove all the volume
     *
     * @param volume How much to remove?
     * @return the aliquot
     * @throws AliquotingException upon error
     */
    public T aliquot(double volume) throws AliquotingException;

    /**
     * Aliquot volume amount from this object and add contents to another object
     *
     * @param volume amount to aliquot
     * @param aliquot the other object to which to add contents of the aliquot
     * @throws AliquotingException upon error
     */
    public T aliquotToPair(double volume, T aliquot) throws AliquotingException;

}
