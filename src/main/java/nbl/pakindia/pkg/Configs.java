/*
 * Holds the single inReviewApp value that MainActivity reads from the Backendless Configs table.
 */
package nbl.pakindia.pkg;

public class Configs
{
  // persistent class members
  private String inReviewApp;

  public String getInReviewApp()
          {
            return inReviewApp;
          }

  public void setInReviewApp(String inReviewApp)
          {
            this.inReviewApp = inReviewApp;
          }

}
