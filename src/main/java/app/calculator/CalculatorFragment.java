/*
 * Builds an arithmetic expression in a text view from keypad presses, shows a live result under
 * it, and passes the expression to a ResultListener when equals is pressed. Each key listener
 * reads the current text, changes it and writes it back. The digit, dot and delete keys then call
 * updatePreview, which evaluates the text through NumberUtils and formats the number. The equals
 * key replaces the expression with that previewed result. rootLayout must be found in onCreateView
 * before the key binders and the text size helpers run, since they look up their views in it, and
 * sizes are reapplied whenever the configuration changes.
 */
package app.calculator;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.html.NumberUtils;
import app.html.StringUtils;
import app.media2.ViewUtils;
import app.reader.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CalculatorFragment
  extends AudioBaseFragment
{

    private LinearLayout rootLayout;
    private TextView expressionView;
    private TextView resultView;
    /**
     * Null until setResultListener is called; onEqualsButtonPressed skips the call while it is
     * null.
     */
    private ResultListener resultListener = null;


    public void setResultListener(ResultListener listener)
    {

        resultListener = listener;

    }


    /**
     * Sends the raw expression text, not the computed result, and sends nothing for an empty
     * expression.
     */
    private void onEqualsButtonPressed()
    {

        String text = readExpression();

        if(StringUtils.notEmpty(text) && resultListener != null)
            resultListener.onResult(text);

    }


    private String readExpression()
    {

        return expressionView.getText().toString();

    }


    @Override
    public int getDefaultFragmentId()
    {

        return 5;

    }


    public static CalculatorFragment newInstance()
    {

        return new CalculatorFragment();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);
        // The orientation may have changed, so the sizes chosen by isLandscape are applied again.
        updateTextSizes();

    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.calculator_dialog, parent, false);

        // Assigned before the binder calls below, which search this layout for their keys.
        rootLayout = (LinearLayout) view.findViewById(R.id.include);
        view.findViewById(R.id.parent_container).setBackgroundColor(ViewUtils.parseColorOrDefault("#f0f0f0", Color.WHITE));

        expressionView = (TextView) view.findViewById(R.id.text_edit);
        expressionView.setTypeface(expressionView.getTypeface(), Typeface.BOLD);
        expressionView.setTextColor(Color.BLACK);
        expressionView.setText("");
        // Left to right is forced so expressions keep their order in right-to-left locales.
        expressionView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        resultView = (TextView) view.findViewById(R.id.live_result);
        resultView.setTextColor(Color.GRAY);
        resultView.setText("");
        resultView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        applyBackground();

        // Calculator panel
        View containerView = view.findViewById(R.id.buttons_and_preview);
        containerView.setBackgroundColor(ViewUtils.parseColorOrDefault("#d5d5d5", Color.WHITE));

        bindDigitButton(R.id.key_0);
        bindDigitButton(R.id.key_1);
        bindDigitButton(R.id.key_2);
        bindDigitButton(R.id.key_3);
        bindDigitButton(R.id.key_4);
        bindDigitButton(R.id.key_5);
        bindDigitButton(R.id.key_6);
        bindDigitButton(R.id.key_7);
        bindDigitButton(R.id.key_8);
        bindDigitButton(R.id.key_9);
        // These are the multiplication sign, division sign and minus sign that the dot key
        // searches for and that operator keys read back from their button text.
        bindOperatorButton(R.id.multiply, "\u00D7");
        bindOperatorButton(R.id.divide, "\u00F7");
        bindOperatorButton(R.id.plus, "+");
        bindOperatorButton(R.id.minus, "\u2212");

        final Button decimalKey = (Button) view.findViewById(R.id.key_dot);
        decimalKey.setOnClickListener
        (
            new View.OnClickListener()
            {

                @Override
                public void onClick(View btn)
                {

                    String text = readExpression();

                    // Only one dot is allowed per number, counted from the last operator.
                    String current = text.substring(Math.max(Math.max(text.lastIndexOf('\u00D7'), text.lastIndexOf('\u00F7')), Math.max(text.lastIndexOf('+'), text.lastIndexOf('\u2212'))) + 1);
                    // The part after the last operator is checked. For "12.5+3" the last operator
                    // is at index 4, so the part is "3" and a dot is added. For "12.5" every
                    // lastIndexOf gives -1, so the part is the whole text, which already holds a
                    // dot, and nothing changes.
                    if(!current.contains("."))
                    {

                        text += ".";
                        expressionView.setText(text);
                        updatePreview();

                    }

                }

            }
        );

        final Button equalsKey = (Button) view.findViewById(R.id.equals);
        equalsKey.setOnClickListener
        (
            new View.OnClickListener()
            {

                @Override
                public void onClick(View btn)
                {

                    // The listener receives the expression before it is replaced. If a preview
                    // exists, it then becomes the new expression, so "2+3" with preview "5" leaves
                    // "5" and an empty preview; with no preview the expression stays.
                    onEqualsButtonPressed();

                    String result = resultView.getText().toString();

                    if(StringUtils.notEmpty(result))
                    {

                        expressionView.setText(result);
                        resultView.setText("");

                    }

                }
            }
        );

        final Button clearKey = (Button) view.findViewById(R.id.key_c);
        clearKey.setOnClickListener
        (
            new View.OnClickListener()
            {

                @Override
                public void onClick(View btn)
                {

                    // Both views are emptied directly, so no preview update is needed.
                    expressionView.setText("");
                    resultView.setText("");

                }

            }
        );

        final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete);
        deleteButton.setOnClickListener
        (
            new View.OnClickListener()
            {

                @Override
                public void onClick(View btn)
                {

                    String text = readExpression();

                    if(StringUtils.notEmpty(text))
                    {

                        // Removes one character at a time; on empty text the key does nothing.
                        text = text.substring(0, text.length() - 1);
                        expressionView.setText(text);
                        updatePreview();

                    }

                }

            }
        );

        updateTextSizes();
        updatePreview();

        return view;

    }


    private void bindDigitButton(int buttonId)
    {

        Button keyButton = (Button) rootLayout.findViewById(buttonId);
        keyButton.setOnClickListener
        (
            new View.OnClickListener()
            {

                @Override
                public void onClick(View btn)
                {

                    // The digit of each key is stored in its tag
                    String digit = (String) ((Button) btn).getTag();

                    String expression = readExpression();

                    // The tag must hold a String in the layout, or the cast above fails.
                    expression += digit;
                    expressionView.setText(expression);

                    updatePreview();

                }

            }
        );

    }


    private void bindOperatorButton(int buttonId, String value)
    {

        Button keyButton = (Button) rootLayout.findViewById(buttonId);
        keyButton.setText(value);
        keyButton.setOnClickListener
        (
            new View.OnClickListener()
            {

                @Override
                public void onClick(View btn)
                {

                    String expression = readExpression();

                    // The appended character is the value given to this button in
                    // bindOperatorButton.
                    String operator = ((Button) btn).getText().toString();

                    // An operator may follow another one only if it is a sign; an empty expression may start only with a sign
                    if(StringUtils.notEmpty(expression))
                    {

                        String lastChar = expression.substring(expression.length() - 1);
                        // Because && binds tighter than ||, the operator is appended when the text
                        // does not end in an operator, or when isSignOperator accepts the new
                        // operator but not the last character. Two sign operators in a row are
                        // therefore refused, and an operator that is not a sign never follows
                        // another operator.
                        if(!NumberUtils.endsWithOperator(expression) || NumberUtils.isSignOperator(operator) && !NumberUtils.isSignOperator(lastChar))
                            expression += operator;

                    }

                    else
                        if(NumberUtils.isSignOperator(operator))
                            expression = operator;

                    // The preview is not refreshed here, so it keeps the value last computed.
                    expressionView.setText(expression);

                }

            }
        );

    }


    private void updateTextSizes()
    {

        // Sizes are in sp: 40, 30 and 30 for the expression, result and keys in landscape, and 30,
        // 20 and 20 otherwise.
        applyTextSize(R.id.text_edit, isLandscape() ? 40 : 30);
        applyTextSize(R.id.live_result, isLandscape() ? 30 : 20);

        int buttonsTextSize = isLandscape() ? 30 : 20;

        applyTextSize(R.id.key_0, buttonsTextSize);
        applyTextSize(R.id.key_1, buttonsTextSize);
        applyTextSize(R.id.key_2, buttonsTextSize);
        applyTextSize(R.id.key_3, buttonsTextSize);
        applyTextSize(R.id.key_4, buttonsTextSize);
        applyTextSize(R.id.key_5, buttonsTextSize);
        applyTextSize(R.id.key_6, buttonsTextSize);
        applyTextSize(R.id.key_7, buttonsTextSize);
        applyTextSize(R.id.key_8, buttonsTextSize);
        applyTextSize(R.id.key_9, buttonsTextSize);
        applyTextSize(R.id.key_dot, buttonsTextSize);

        applyTextSize(R.id.multiply, buttonsTextSize);
        applyTextSize(R.id.divide, buttonsTextSize);
        applyTextSize(R.id.plus, buttonsTextSize);
        applyTextSize(R.id.minus, buttonsTextSize);

        applyTextSize(R.id.key_c, buttonsTextSize);
        applyTextSize(R.id.equals, buttonsTextSize);

    }


    private void applyTextSize(int keyId, int textSize)
    {

        TextView keyView = (TextView) rootLayout.findViewById(keyId);
        // Views missing from the layout are skipped instead of throwing.
        if(keyView != null)
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

    }


    private void updatePreview()
    {

        String text = readExpression();

        if(NumberUtils.isExpression(text))
        {

            // A trailing operator is ignored in the preview
            if(NumberUtils.endsWithOperator(text))
                text = text.substring(0, text.length() - 1);

            if(StringUtils.notEmpty(text))
                try
                {

                    // If evaluation throws, the catch below leaves the earlier preview text
                    // unchanged.
                    double result = NumberUtils.evaluate(text);
                    // Gives up to eight fraction digits and a dot separator in any locale, so 1/3
                    // shows "0.33333333" and 4.0 shows "4". The dot lets the equals key feed the
                    // result back in as an expression.
                    String resultText = new DecimalFormat("#0.########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(result);
                    resultView.setText(resultText);

                } catch(Exception e)
                {};

        }

        else
            resultView.setText("");

    }


    private void applyBackground()
    {

        View view = rootLayout.findViewById(R.id.keypad_background);

        // A missing background view is skipped; otherwise it gets a gradient between the two grey
        // values.
        if(view != null)
            ViewUtils.setViewBackground(view, ViewUtils.createGradientDrawable("#b0b0b0", "#d5d5d5"));

    }


    public interface ResultListener
    {

        /**
         * Receives the expression text, not a code or a computed value.
         */
        void onResult(String code);

    }

}
