package app.utils.docs.dummy;

/**
 * Activate when Streaming state of SLobs Changes
 */
public class dummyDocSldWhenStreamingStateChanges {}
