package app.utils.docs.dummy;

/**
 * Activate when Recording state of Obs Changes
 */
public class dummyDocObsWhenRecordingState {}
