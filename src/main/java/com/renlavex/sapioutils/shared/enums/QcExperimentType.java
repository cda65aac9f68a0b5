package com.renlavex.sapioutils.shared.enums;

import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Storing all the QC Experiment types will be useful when trying to associate the
 * nanodrop or the qubit with a user-configured QC.
 */
public enum QcExperimentType
{
    /**
     * UNKNOWN and IMAGE have empty names, data types and prefixes, so lookups by an empty string
     * can resolve to them.
     */
    UNKNOWN(	"", "", "", Arrays.asList(""), ""),
    IMAGE("", "", "", Arrays.asList(""), ""),
    BIOANALYZER_DNA_1000("Bioanalyzer DNA 1000", "BioanalyzerDNA1000QCDatum", "BioanalyzerDNA1000RgtDatum", Arrays.asList("Bioanalyzer"), "BADNA1000"),
    BIOANALYZER_DNA_HIGHSENS("Bioanalyzer DNA High Sensitivity", "BioanalyzerHSDNAQCDatum", "BioanalyzerHSDNARgtDatum", Arrays.asList("Bioanalyzer"), "BAHS"),
    BIOANALYZER_RNA_NANO( "Bioanalyzer RNA - 12 sample Nano chip", "BioanalyzerRNANanoQCDatum", "BioanalyzerRNANanoRgtDatum", Arrays.asList("Bioanalyzer"), "BANano"),
    /**
     * This data type name differs in spelling from the reagent name beside it; lookups compare
     * exact text ignoring case, so it must match the server's type name.
     */
    BIOANALYZER_RNA_PICO( "Bioanalyzer RNA - 11 sample Pico chip", "BioanalyzermRNAPicoQCDatum", "BioanalyzerRNAPicoRgtDatum", Arrays.asList("Bioanalyzer"), "BAPico" ),
    BIOANALYZER_RNA_SMALL( "Bioanalyzer Small RNA - 11 sample small RNA chip", "BioanalyzerRNASmallQCDatum", "BioanalyzerRNASmallRgtDatum", Arrays.asList("Bioanalyzer"), "BASmall"),
    BIOSPEC_NANO("BioSpec Nano", "BioSpecNanoQCDatum", "BioSpecNanoRgtDatum", Arrays.asList("BioSpec"), "BSpecNano"),
    SYNERGY_HT("Synergy HT", "SynergyHTDatum", "SynergyHTRgtDatum", Arrays.asList("Synergy HT"), "SynHT"),
    LIGHTCYCLER("LightCycler", "", "", Arrays.asList("LightCycler"), "LightCyc"),
    LABCHIP_GX_CALIPER("LabChip GX Caliper RNA", "LabChipGXCaliperDatum", "LabChipGXCaliperRgtDatum", Arrays.asList("Caliper"), "GxCal"),
    /**
     * The instrument list may hold several names for one QC type, and several types can share one
     * instrument name.
     */
    NANODROP("Nanodrop", "NanodropQCDatum", "NanodropReagentDatum", Arrays.asList("Nanodropper", "Nanodrop"), "Nanodrop"),
    TAPESTATION_SAMPLE_TABLE(	"TapeStation Sample Table", "TapeStationSTDatum", "TapeStationSTRgtDatum", Arrays.asList("Tapestation"), "TSST"),
    TAPESTATION_COMPACT_REGION_TABLE("Tapestation Compact Region Table", "TapestationCRTDatum", "TapeStationCRTRgtDatum", Arrays.asList("Tapestation"), "TSCRT"),
    TAPESTATION_DNA( "TapeStation DNA", "TapeStationDNAQCDatum", "TapeStationDNARgtDatum", Arrays.asList("Tapestation"), "TSDNA"),
    TAPESTATION_RNA("TapeStation RNA", "TapeStationRNAQCDatum", "TapeStationRNARgtDatum", Arrays.asList("Tapestation"), "TSRNA"),
    QUBIT("Qubit", "QubitAssayDatum", "QubitReagentDatum", Arrays.asList("Qubit"), "Qubit"),
    FRAGMENTANALYZER("Fragment Analyzer", "FragAnalyzerQCDatum", "FragAnalyzerReagentDatum", Arrays.asList("FragAnalyzer"), "FAnalyzer" ),
    /**
     * This type shares its reagent data type with FRAGMENTANALYZER, so reagent name lists hold it
     * once.
     */
    FRAGMENTANALYZER_PEAK_TABLE("Fragment Analyzer Peak Table", "FAPTableQCDatum", "FragAnalyzerReagentDatum", Arrays.asList("FragAnalyzer"), "FAPTable" ),
    GEL_IMAGE("Gel Image", "Attachment", "GelImageReagentDatum", Arrays.asList("Gel Imager"), "GelImager" ),
    SPECTRAMAX_PICOGREEN_DNA( "SpectraMax PicoGreen DNA", "SpectraMaxPicoGreenQCDatum", "SpectraMaxPicoGreenRgtDatum", Arrays.asList("SpectraMax"), "SMxPico"),
    SPECTRAMAX_RIBOGREEN_RNA( "SpectraMax RiboGreen RNA", "SpectraMaxRiboGreenQCDatum", "SpectraMaxRiboGreenRgtDatum", Arrays.asList("SpectraMax"), "SMxRibo" ),
    VIIA7_QPCR("ViiA7 qPCR", "ViiA7Datum", "ViiA7RgtDatum", Arrays.asList("ViiA7","ViiA7 PCR"), "Vii"),
    QIA_SYMPHONY("Qia Symphony", "", "", Arrays.asList("QiaSymphony"), "QiaSym" ),
    QIAXCEL( "QIAxcel", "QIAxcelDatum", "QIAxcelReagentDatum", Arrays.asList("QIAxcel"), "QIAxcel"),
    ABI7900("ABI7900", "ABI7900QCDatum", "", Arrays.asList("ABI7900"), "ABI7900"),
    DROPSENSE("DropSense", "DropSenseQCDatum", "DropSenseReagentDatum", Arrays.asList("DropSense"), "DropSns"),
    QUANTUS_PICOGREEN_DNA("Quantus PicoGreen DNA", "QuantusPicoGreenQCDatum", "QuantusPicoGreenRgtDatum",Arrays.asList("Quantus"), "QtsPico"),
    QUANTSTUDIO_QPCR("QuantStudio qPCR", "", "", Arrays.asList("Quant PCR"), "QStudio")

    ;
    private final String experimentName;
    private final String dataTypeName;
    private final String consumableDataTypeName;
    private final List<String> instrumentTypeList;
    private final String prefix;

    QcExperimentType( final String experimentName, final String dataTypeName, final String reagentDataTypeName, final List<String> instrumentTypeNames, final String prefix){
        this.experimentName = experimentName;
        this.dataTypeName = dataTypeName;
        this.consumableDataTypeName = reagentDataTypeName;
        this.instrumentTypeList = instrumentTypeNames;
        this.prefix = prefix;
    }

    /**
     * Finds the QC type whose experiment name matches the given string, ignoring case.
     * @param experimentName the experiment name to look up
     * @return the matching QC type, or UNKNOWN if there is none or the name is null
     * @throws UnsupportedOperationException if the string contains the names of two or more QC types
     */
    public static QcExperimentType getExperimentTypeForExperimentString ( final String experimentName ) {
        // Collects every other experiment name found inside the input, to detect an input naming
        // two or more QC types.
        final ArrayList<String> duplicateCheck = new ArrayList<String>();
        try
        {
            // The loop returns on the first exact match, so a match found before the duplicates
            // are counted wins and no exception is thrown.
            for( QcExperimentType qc : QcExperimentType.values() ){
                if( qc.experimentName.equalsIgnoreCase( experimentName ) ) {
                    return qc;
                }
                else if( experimentName.contains( qc.experimentName ) && !qc.experimentName.isEmpty() ){
                    duplicateCheck.add(qc.experimentName);
                }
            }
        }
        catch ( NullPointerException npe )
        {
            System.err.println( "Inappropriate method call: getExperimentTypeForExperimentString");
            System.err.println(npe);
            return QcExperimentType.UNKNOWN;
        }
        // Types with an empty name (UNKNOWN, IMAGE) are never counted, so two real experiment
        // names inside the input are needed to reach two entries here.
        if( duplicateCheck.size() >= 2 ){
            throw new UnsupportedOperationException ( "Multiple experiment types on a single QC iteration is not supported: " + duplicateCheck.toString() );
        }
        return QcExperimentType.UNKNOWN;
    }

    /**
     *
     * @param dataTypeName the data type associated with a SPECIFIC QC experiment
     * @return the matching QC type, or UNKNOWN if there is none
     */
    public static QcExperimentType getExperimentTypeForDataTypeName ( final String dataTypeName ) {
        // Declaration order decides ties; an empty input returns UNKNOWN because UNKNOWN comes
        // first.
        for( QcExperimentType qc : QcExperimentType.values() ){
            if( qc.dataTypeName.equalsIgnoreCase( dataTypeName )){
                return qc;
            }
        }
        return QcExperimentType.UNKNOWN;
    }

    /**
     * Method for getting a list of all experiment names to display at the top of the QC Type and QC Status widgets.
     * Gets a String list of all the user-defined experimentName attributes
     * @return an unordered list of distinct strings, one for each QC Type
     */
    public static List<String> getExperimentNames( ) {
        // A set removes repeated names, so UNKNOWN and IMAGE give one empty string and the result
        // order is not fixed.
        final Set<String> valueList = new HashSet<String>( );
        for ( QcExperimentType qc : QcExperimentType.values() ) {
            valueList.add( qc.experimentName );
        }
        return new ArrayList<String>( valueList );
    }


    /**
     * Method for getting a list of experiment names for which the data types exist in this instances to display at the top of the QC Type and QC Status widgets.
     * Gets a String list of all the user-defined experimentName attributes
     * @return an unordered list of distinct strings, one for each QC Type
     */
    public static List<Object> getExperimentNames( final ManagerContext managerContext ) throws RemoteException, ServerException {
        final Set<Object> valueList = new HashSet<Object>( );

        // Get data type definitions.
        final DataTypeManager dataTypeManager = managerContext.getDataMgmtServer().getDataTypeManager(managerContext.getUser());
        for ( QcExperimentType qc : QcExperimentType.values() ) {
            // Only types whose data type definition exists on the server for this user are listed.
            if (dataTypeManager.getDataTypeDefinition(qc.dataTypeName) != null) {
                valueList.add(qc.experimentName);
            }
        }
        return new ArrayList<Object>( valueList );
    }

    /**
     *  Method for getting a list of all the associated Reagent DataType names to display in the manager tables
     * @return an unordered list of distinct reagent data type names
     */
    public static List<Object> getPossibleConsumableNames( ) {
        // Empty reagent names from several types collapse to one empty-string entry.
        final Set<Object> valueList = new HashSet<Object>( );
        for ( QcExperimentType qc : QcExperimentType.values() ) {
            valueList.add( qc.consumableDataTypeName );
        }
        return new ArrayList<Object>( valueList );
    }

    public static List<QcExperimentType> getExperimentTypeList(final ManagerContext managerContext) throws RemoteException, ServerException {
        // Collecting into a set means the returned list has no fixed order.
        final Set<QcExperimentType> experimentList = new HashSet<QcExperimentType>( );
        // Get data type definitions.
        final DataTypeManager dataTypeManager = managerContext.getDataMgmtServer().getDataTypeManager(managerContext.getUser());
        for (QcExperimentType qc : QcExperimentType.values()) {
            if (dataTypeManager.getDataTypeDefinition(qc.dataTypeName) != null) {
                experimentList.add(qc);
            }
        }

        return new ArrayList<QcExperimentType>(experimentList);
    }

      public static List<QcExperimentType> getMissingExperimentTypeList(final ManagerContext managerContext) throws RemoteException, ServerException {
        final Set<QcExperimentType> experimentList = new HashSet<QcExperimentType>( );
        // Get data type definitions.
        final DataTypeManager dataTypeManager = managerContext.getDataMgmtServer().getDataTypeManager(managerContext.getUser());
        for (QcExperimentType qc : QcExperimentType.values()) {
            // The complement of the list above: types whose data type is not defined, including
            // those with an empty data type name.
            if (dataTypeManager.getDataTypeDefinition(qc.dataTypeName) == null) {
                experimentList.add(qc);
            }
        }

        return new ArrayList<QcExperimentType>(experimentList);
    }


    /**
     *  Method for getting a list of all the associated Reagent DataType names to display in the manager tables
     *  NOTE: Skips reagent types that are blank or missing from this instance
     * @return an unordered list of distinct reagent data type names
     */
    public static List<Object> getPossibleConsumableNames( final ManagerContext managerContext ) throws RemoteException, ServerException {
        final Set<Object> valueList = new HashSet<Object>( );

        // Get data type definitions.
        final DataTypeManager dataTypeManager = managerContext.getDataMgmtServer().getDataTypeManager(managerContext.getUser());
        for ( QcExperimentType qc : QcExperimentType.values() ) {
            // The checks run in order, so an empty reagent name stops before the server is asked
            // about it.
            if ( dataTypeManager.getDataTypeDefinition(qc.dataTypeName) != null &&
                    StringUtils.isNotBlank( qc.consumableDataTypeName ) &&
                    dataTypeManager.getDataTypeDefinition(qc.consumableDataTypeName) != null
            )  {
                valueList.add( qc.consumableDataTypeName );
            }
        }

        return new ArrayList<Object>( valueList );
    }

    @Override
    public String toString() {
        return experimentName;
    }

    public String getQCExperimentName(){
        return experimentName;
    }

    public String getQCDataTypeName(){
        return dataTypeName;
    }

    public String getReagentDataTypeName() { return consumableDataTypeName; }

    public List<String> getInstrumentTypeNames(){
        return instrumentTypeList;
    }

    /**
     * Ignores this constant and returns the prefix of the argument instead.
     */
    public String getQcFieldPrefixForType( QcExperimentType experimentType ){
        return experimentType.prefix;
    }

    public String getQcFieldPrefixForType( ){
        return prefix;
    }

    /**
     * Method for getting a list of every unique prefix used by known QC types
     * @param managerContext context used to look up the data type definitions
     * @return the prefixes of the QC types whose data types exist in this instance
     */
    public static Set<String > getPossiblePrefixes( final ManagerContext managerContext ) throws RemoteException, ServerException {
        final Set<String> valueList = new HashSet<String>();

        // Get data type definitions.
        final DataTypeManager dataTypeManager = managerContext.getDataMgmtServer().getDataTypeManager(managerContext.getUser());
        for ( QcExperimentType qc : QcExperimentType.values() ) {
            if ( dataTypeManager.getDataTypeDefinition(qc.dataTypeName) != null ) {
                // Types sharing a prefix would appear once; the returned set is the live set built
                // here.
                valueList.add(qc.prefix);
            }
        }

        return valueList;
    }

    public static String getExperimentNameForPrefix( final String prefix ) {
        for( QcExperimentType qc : QcExperimentType.values() ) {
            // Declaration order decides ties, and an unmatched prefix gives UNKNOWN's empty name;
            // a null prefix matches nothing.
            if( qc.prefix.equalsIgnoreCase( prefix ) ) {
                return qc.experimentName;
            }
        }
        return QcExperimentType.UNKNOWN.experimentName;
    }


    /**
     * Utility Method for getting ALL the data types with data fields
     * @return the data type names of every QC type
     */
    public static List<String > getDatumNamesforAllExperiments( ){
        // Keeps declaration order and duplicates, including empty names from types without a data
        // type.
        final List<String> datumNames = new ArrayList<String>();
        for( QcExperimentType qc : QcExperimentType.values() ) {
            datumNames.add( qc.dataTypeName );
        }
        return datumNames;
    }

    /**
     * Utility Method for getting the data types with data fields,
     * where the data types are actually available in this instance
     * @return the data type names of the QC types whose data types exist
     */
    public static List<String > getDatumNamesforAllExperiments( final ManagerContext managerContext ) throws RemoteException, ServerException {
        final List<String> datumNames = new ArrayList<String>();

        // Get data type definitions.
        final DataTypeManager dataTypeManager = managerContext.getDataMgmtServer().getDataTypeManager(managerContext.getUser());
        // Unlike the other filtered lookups, this list keeps declaration order because no set is
        // used.
        for ( QcExperimentType qc : QcExperimentType.values() ) {
            if ( dataTypeManager.getDataTypeDefinition(qc.dataTypeName) != null ) {
                datumNames.add(qc.dataTypeName);
            }
        }

        return datumNames;
    }

}
