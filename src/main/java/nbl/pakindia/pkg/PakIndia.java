/*
 * Holds one channel's name and link behind plain getters and setters, which store values
 * unchanged. Both stay null until set.
 */
package nbl.pakindia.pkg;

public class PakIndia
{
  // persistent class members
  private String name;
  private String link;

  public String getName()
          {
            return name;
          }

  public void setName(String name)
          {
            this.name = name;
          }

  public String getLink()
          {
            return link;
          }

  public void setLink(String link)
          {
            this.link = link;
          }

}
