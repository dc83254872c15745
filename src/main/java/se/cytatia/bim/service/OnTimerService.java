package se.cytatia.bim.service;

/**
 * Ticked once a second by TimeTicker with the device time in ms.
 */
public interface OnTimerService {
	void onSecondTick(long time);
}
