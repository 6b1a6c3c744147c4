package demo.webauthn;

import javax.ws.rs.Path;

/**
 * The same endpoints as AuthFiRestResource, for App.
 */
@Path("/")
public class WebAuthnRestResource extends AuthFiRestResource {
}
