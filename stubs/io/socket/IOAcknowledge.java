// Stand-in for the old socket.io Java client's acknowledgement, which no registry serves.
package io.socket;

/**
 * Answers an event that asked for an acknowledgement.
 */
public interface IOAcknowledge {
	void ack(Object... args);
}
