package com.weather.clock.LiveClockWeather.extra;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CsvFileReader {

    /**
     * Returns the first value of each non-empty row; an empty list when the file is missing or
     * unreadable.
     */
    public static ArrayList<CsvModel> readCsvFile(String path) {
        ArrayList<CsvModel> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line without a comma yields the whole line, so "48.86" stays "48.86"; ",2.35"
                // or a blank line gives "" and is skipped.
                String value = line.split(",")[0].trim();
                if (!value.isEmpty()) {
                    rows.add(new CsvModel(value));
                }
            }
        } catch (IOException e) {
            // Rows read before the error are still returned.
            Log.e("CsvFileReader", e.toString());
        }
        return rows;
    }
}
