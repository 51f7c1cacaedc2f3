package app.download;

/**
 * A downloaded audio file found on the device.
 */
public class LocalAudio
{
  /**
   * Both values are fixed at construction.
   */
  private final String fileName;
  private final String location;

  public LocalAudio(String fileName, String location)
  {
    this.fileName = fileName;
    this.location = location;
  }

  public String getFileName()
  {
    return fileName;
  }

  public String getLocation()
  {
    return location;
  }
}
