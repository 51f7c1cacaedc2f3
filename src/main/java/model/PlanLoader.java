package model;

import app.plan.Plan;
import app.scripture.LookupOptions;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a plan's schedule from the assets file plans/(plan id).txt: one line for each day, its
 * readings separated by spaces, each written as BOOK.chapter or BOOK.chapter.verses.
 */
public class PlanLoader {
    private final Context context;
    private final PlanFormatter formatter = new PlanFormatter();

    public PlanLoader(Context context) {
        this.context = context;
    }

    public PlanFormatter getPlanFormatter() {
        return formatter;
    }

    public void loadPlan(Plan plan) {
        PlanRecords records = plan.getRecords();
        records.getRecordList().clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("plans/" + plan.getId() + ".txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                PlanDay day = new PlanDay(records.getRecordList().size() + 1);
                for (String reference : line.trim().split("\\s+")) {
                    if (!reference.isEmpty()) {
                        day.getItems().add(new PlanItem(new LookupOptions(reference)));
                    }
                }
                records.getRecordList().add(new PlanRecord(day.getNumber(), day));
            }
        } catch (IOException e) {
            Log.e("Plans", "Cannot read plan " + plan.getId() + ": " + e.getMessage());
        }
        plan.setLoaded(true);
    }
}
