package au.com.nordario.digital.virgindestinations.entitlement;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Inherits deviceTicket and associatedDevices, so the parser checks that deviceTicket is present.
 */
public class IntegratorsResponse extends EntitlementResponse
{

//--------------------------------------------------------------------------------------
// Properties

    // The supported integrators, keyed by name
    public Map<String, Integrator> integrators = new HashMap<String, Integrator>();

    // The recommended integrator to use
    public String recommendedIntegrator = null;

//---------------------------------------------------------------------------------------
// Inner classes

    // Represents an entitlement integrator
    public static class Integrator
    {
        // The integrator id
        public String id            = null;

        // The API version for the integrator
        public String version       = null;

        // The app bundle id of the integrator
        public String bundleId      = null;

        // The service authorisation url
        public String serviceAuthUrl = null;

        // The subscriber account creation url
        public String createAccountUrl = null;

        // The subscriber forgot password url
        public String forgotPasswordUrl = null;

        // The baseUrl for the integrator.
        public String baseUrl = null;

        // The authentication parameters of the integrator
        public Set<String> parameters = null;
    }

}
