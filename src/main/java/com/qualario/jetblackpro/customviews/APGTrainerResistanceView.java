package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.view.View;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.APGTrainerResistanceData;

/**
 * Trainer Resistance layout
 * Handles the Increase and Decrease buttons and reports changes to the delegate
 */

public class APGTrainerResistanceView extends IRCMeasurementView implements View.OnClickListener {

    /**
     * Optional; clicks still change and show the value when no delegate is set.
     */
    protected APGChangeTrainerResistanceDelegate trainerDelegate;
    protected View decreaseLayout;
    protected View increaseLayout;
    protected APGTrainerResistanceData resistanceData = new APGTrainerResistanceData();

    public APGTrainerResistanceView(Context context) {
        super(context);

        // Clears any children the base constructor added before init inflates this view's own
        // layout.
        removeAllViews();
        init(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_trainer_resistance;
    }

    public void setTrainerDelegate(APGChangeTrainerResistanceDelegate trainerDelegate) {
        this.trainerDelegate = trainerDelegate;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // setup type (trainer resistance)
        setType(13);
        decreaseLayout = findViewById(R.id.decrease_layout);
        increaseLayout = findViewById(R.id.increase_layout);

        decreaseLayout.setOnClickListener(this);
        increaseLayout.setOnClickListener(this);
    }

    public void setResistanceData(APGTrainerResistanceData resistanceData) {
        this.resistanceData = resistanceData;
        updateCurrentResistanceValue();
    }

    public void updateCurrentResistanceValue() {
        int value = resistanceData.getCurrentValue();

        // Update value if value is not blank
        if (value >= 0) {
            this.value.setText(String.valueOf(value));
        }

        // Otherwise, show --
        else {
            this.value.setText("--");
        }
        invalidate();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // The delegate gets the value after the step is applied, so it always sees the new
            // resistance.
            case R.id.decrease_layout:
                resistanceData.decreaseResistance();
                if (trainerDelegate != null) {
                    trainerDelegate.resistanceChanged(resistanceData.getCurrentValue());
                }
                break;

            case R.id.increase_layout:
                resistanceData.increaseResistance();
                if (trainerDelegate != null) {
                    trainerDelegate.resistanceChanged(resistanceData.getCurrentValue());
                }
                break;
        }

        // Update resistance value to UI
        updateCurrentResistanceValue();
    }

    /**
     * Return the current resistance value
     * @return current resistance value
     */
    public int getResistance() {
        // Guards against setResistanceData(null); 0 is returned in that case.
        if (resistanceData == null) return 0;

        return resistanceData.getCurrentValue();
    }

    public void setResistance(int resistance) {
        if (resistanceData == null) return;

        resistanceData.setCurrentValue(resistance);
        updateCurrentResistanceValue();
    }

    /**
     * Checks if this view should be hidden
     * @return true if the view should be hidden
     */
    public boolean shouldHide() {
        // A trainer whose maximum is 0 or 1 has no resistance range to step through, so the
        // control can be hidden; a null model never hides it.
        return resistanceData != null && resistanceData.getMaximumValue() <= 1;
    }

    public interface APGChangeTrainerResistanceDelegate {

        /**
         * Call this method when resistance value was changed
         * @param updatedValue latest updated value
         */
         void resistanceChanged(int updatedValue);

    }

}
