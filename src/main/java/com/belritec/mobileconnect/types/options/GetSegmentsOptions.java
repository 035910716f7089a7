package com.belritec.mobileconnect.types.options;

/**
 * <p>The getSegments operation is used to retrieve the names of segments that this Contact Center or tenant serves.
 * It is highly recommended to use this operation to select a valid segment identifier before generating other Mobile Connect messages.
 */
public class GetSegmentsOptions extends BaseOptions {
    /**
     * getTenant: Gets the tenant.
     * <p>A tenant that owns the interaction queue.
     * @return the tenant
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * setTenant: Sets the tenant.
     * A tenant that owns the interaction queue.
     * @param tenant the tenant
     */
    public void setTenant(final String tenant) {
        // Null until set; tenant is a separate field from the inherited segment, and setting one
        // leaves the other unchanged.
        this.tenant = tenant;
    }

    /**
     *  tenant: A tenant that owns the interaction queue.
     */
    String tenant;
}
