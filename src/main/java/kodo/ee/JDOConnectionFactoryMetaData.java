/*
 * Reports fixed descriptive values for the JDO connection factory's resource adapter to CCI
 * clients: its name, versions and vendor, no interaction specs or record-based execution, and
 * support for local transaction demarcation.
 */
package kodo.ee;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Describes the resource adapter of the JDO connection factory.
 */
public class JDOConnectionFactoryMetaData
    implements ResourceAdapterMetaData {

    public String getAdapterVersion() {
        return "3.0";
    }

    public String getAdapterVendorName() {
        return "belridex";
    }

    public String getAdapterName() {
        return "JDO connection factory";
    }

    public String getAdapterShortDescription() {
        return "JDO persistence managers as CCI connections";
    }

    /**
     * The connector architecture specification version the adapter claims, separate from the
     * adapter's own version above.
     */
    public String getSpecVersion() {
        return "1.5";
    }

    /**
     * No interaction specs: the connections are used through JDO only.
     */
    public String[] getInteractionSpecsSupported() {
        return new String[0];
    }

    /**
     * Both execute variants report false, matching the empty interaction spec list.
     */
    public boolean supportsExecuteWithInputAndOutputRecord() {
        return false;
    }

    public boolean supportsExecuteWithInputRecordOnly() {
        return false;
    }

    public boolean supportsLocalTransactionDemarcation() {
        return true;
    }
}
