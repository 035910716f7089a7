/*
 * Collects the tenants of a reply in the order addTenant is called, beside the inherited status.
 */
package com.belritec.mobileconnect.types.responses;

import com.belritec.mobileconnect.types.entities.Tenant;

import java.util.ArrayList;

public class TenantResponse extends StatusResponse
    {
        ArrayList<Tenant> tenants = new ArrayList<Tenant>();

        public void addTenant (Tenant tenant)
            {
                tenants.add (tenant);
            }
    }
