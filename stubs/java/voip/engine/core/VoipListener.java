// Stand-in for the vendor's VoIP engine core (voip.engine.core): the listener a call screen implements;
// the same events as the wrapper's listener, so a screen can be added to the wrapper's member controller.
package voip.engine.core;

public interface VoipListener extends voip.agora.engine.VoipListener {
}
