/*
 * A clickable tile showing a fitness type's title and its value with a unit suffix. init inflates
 * the layout and makes a tap on the whole tile pass the current model to OnPlusListener. setType
 * must come before setValue, because setValue reads mType. The unit setting is read once in init,
 * so a later change needs a new tile.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.FitnessTypeModel;
import com.qualario.jetblackpro.models.UserDefaults;
import com.qualario.jetblackpro.utils.Units;

public class FitnessTypeView extends RelativeLayout {
    /**
     * One span instance shrinks the unit text to 75%; each setValue applies it to a fresh
     * SpannableString.
     */
    private final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(.75f);
    private TextView mNameTxt;
    protected TextView mValueTxt;
    private OnPlusListener onPlusListener;
    protected FitnessTypeModel mType;
    private int unit;

    public FitnessTypeView(Context context) {
        super(context);
        init(context);
    }

    public FitnessTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_fitness_type, this);
        setBackground(context.getResources().getDrawable(R.drawable.layout_selector));
        // Raw pixels, not dp, so the padding looks smaller on denser screens.
        setPadding(5, 5, 5, 5);

        mNameTxt = (TextView) findViewById(R.id.name_txt);
        mValueTxt = (TextView) findViewById(R.id.value_txt);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setType passes a null model to the listener.
                if (onPlusListener != null) {
                    onPlusListener.onPlus(mType);
                }
            }
        });

        unit = UserDefaults.getInstance().unit();
    }

    public void setType(FitnessTypeModel type) {
        mNameTxt.setText(type.getTitle());
        mType = type;
    }

    public void setValue(float value) {
        // For example, heart-rate type 2 with value 142.6 gives "143bpm", and the span then
        // shrinks only "bpm".
        String valueStr = getValueStr(value, mType.getType()) + getUnitStr(mType.getType());
        SpannableString spanString = new SpannableString(valueStr);
        // The span starts at the total length minus the unit length; for a type with no unit it is
        // empty and changes nothing.
        spanString.setSpan(sizeSpan, valueStr.length() - getUnitStr(mType.getType()).length(), valueStr.length(), 0);
        mValueTxt.setText(spanString);
    }

    protected String getValueStr(float value, int type) {
        String valueStr;
        switch (type) {
            case 1: // distance
                // Only distance is converted with Units.convert into the unit captured in init
                // before rounding. "%.0f" rounds to a whole number and uses the default locale.
                valueStr = String.format("%.0f", Units.convert(value, 0, unit, 1));
                break;
            default:
                valueStr = String.format("%.0f", value);
        }
        return valueStr;
    }

    protected String getUnitStr(int type) {
        switch (type) {
            case 1: // distance
                return Units.unitTypeName(1);
            case 0: // calorie
                return "KCal";
            case 2: // heart rate
                return "bpm";
        }

        // Types other than 0, 1 and 2 get no suffix.
        return "";
    }

    public void setOnPlusListener(OnPlusListener onPlusListener) {
        this.onPlusListener = onPlusListener;
    }

    public interface OnPlusListener {
        void onPlus(FitnessTypeModel fitnessType);
    }
}
