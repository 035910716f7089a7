package com.belritec.mobileconnect.types.options;

/**
 * <p>The getStatus operation is used to receive general health status information
 * About the Contact Center or tenant that serves the API client application.
 */
public class GetStatusOptions extends BaseOptions {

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
        // Declared here rather than in BaseOptions, so only this type and its siblings that
        // declare it carry a tenant.
        this.tenant = tenant;
    }

    /**
     *  tenant: A tenant that owns the interaction queue.
     */
    String tenant;
}
