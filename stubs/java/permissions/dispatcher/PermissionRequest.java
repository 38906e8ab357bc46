// Stand-in for PermissionsDispatcher (permissions.dispatcher): a pending permission request that the
// rationale shown to the user lets go on or cancels.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
