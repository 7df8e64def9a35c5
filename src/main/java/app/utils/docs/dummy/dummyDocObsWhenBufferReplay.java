package app.utils.docs.dummy;

/**
 * Activate when Replay Buffer is created
 */
public class dummyDocObsWhenBufferReplay {}
