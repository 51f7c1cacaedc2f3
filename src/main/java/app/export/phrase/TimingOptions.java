/*
 * Holds a timing mode with minimum, maximum and padding lengths as doubles; a new instance starts
 * at NONE with zero lengths, and each value has its own setter.
 */
package app.export.phrase;

public class TimingOptions {
  private TimingMode mode;
  private double minLength;
  private double maxLength;
  private double padding;

  public TimingOptions() {
    this.mode = TimingMode.NONE;
    this.minLength = 0;
    this.maxLength = 0;
    this.padding = 0;
  }

  public void setMaxLength(double maxLength) {
    this.maxLength = maxLength;
  }

  public void setMinLength(double minLength) {
    this.minLength = minLength;
  }

  public void setMode(TimingMode mode) {
    this.mode = mode;
  }

  public void setPadding(double padding) {
    this.padding = padding;
  }
}
