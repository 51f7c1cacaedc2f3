package annotations;

import app.audio.SettingList;
import app.plan.Plan;
import model.PlanSetupStep;

import java.util.ArrayList;

/**
 * The reading plans of the session, in the order they were added, with the settings they share.
 */
public class PaneStore extends ArrayList {
    /**
     * Shared by all plans; created once and never replaced.
     */
    private final SettingList settings = new SettingList();

    public SettingList getSettings() {
        return settings;
    }

    /**
     * The plan with the given id; null when there is none.
     */
    public Plan findPlan(String id) {
        for (Object o : this) {
            // The first plan with the id is returned. getPlan never adds a second plan with an id
            // already present.
            if (((Plan) o).getId().equals(id)) {
                return (Plan) o;
            }
        }
        return null;
    }

    /**
     * The plan with the given id, added when there is none yet.
     */
    public Plan getPlan(String id) {
        for (Object o : this) {
            if (((Plan) o).getId().equals(id)) {
                return (Plan) o;
            }
        }
        // A new plan goes last, keeping the order of addition.
        Plan plan = new Plan(id);
        add(plan);
        return plan;
    }

    /**
     * The plan's setup questions are asked again for the step, starting from today.
     */
    public void setupPlan(Plan plan, String today, PlanSetupStep step) {
        plan.getQuestionNav().setup(step, today);
    }
}
