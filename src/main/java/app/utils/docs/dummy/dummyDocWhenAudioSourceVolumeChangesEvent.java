package app.utils.docs.dummy;

/**
 * Activate when volume of an Audio Source Changes
 */
public class dummyDocWhenAudioSourceVolumeChangesEvent {}
