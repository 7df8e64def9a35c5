package app.utils.docs.dummy;

/**
 * Activate when Streaming state of Obs Changes
 */
public class dummyDocObsWhenStreamingState {}
