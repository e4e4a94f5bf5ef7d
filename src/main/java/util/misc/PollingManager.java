package util.misc;

/**
 * Placeholder for server polling; Common keeps one. The periodic refreshes run from Calibrator.
 */
public class PollingManager
{
}
