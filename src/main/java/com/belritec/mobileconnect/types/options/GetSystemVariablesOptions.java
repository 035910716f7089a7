package com.belritec.mobileconnect.types.options;

/**
 * <p>The getSystemVariables operation is used to receive a number of global and tenant-related variables
 * such as predefined durations of time (call back expiry time, metric expiration time), number values (maximum customer phone length),
 * or text values (PIN format and validation).
 */
public class GetSystemVariablesOptions extends BaseOptions {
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
        // No validation: a null or empty tenant is stored exactly as given.
        this.tenant = tenant;
    }

    /**
     *  tenant: A tenant that owns the interaction queue.
     */
    String tenant;
}
