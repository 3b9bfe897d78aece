package com.weather.clock.LiveClockWeather.fileuploadingoperation;

/**
 * This Class Use For Progress Update to the user
 */
public interface UpdateFileProgress {
    /**
     * Reports a transfer's total and current amounts along with a progress value; the meaning of
     * each count is set by the caller.
     */
    public void UpdateProcess(int total, int current, int progress);
}
