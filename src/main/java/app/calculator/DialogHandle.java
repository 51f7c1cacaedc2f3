package app.calculator;

/**
 * The dialog a DialogListener is told about; MessageDialog is one.
 */
public interface DialogHandle {
}
