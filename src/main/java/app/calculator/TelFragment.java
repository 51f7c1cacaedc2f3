/*
 * Routes links from the page: "tel:" links in any letter case go to dial, and others go to
 * openLink, while an activity is attached.
 */
package app.calculator;

public class TelFragment
  extends WebPageFragment
{

    @Override
    public int getDefaultFragmentId()
    {

        return 1;

    }


    @Override
    protected void handleLink(String link)
    {

        if(getActivity() != null)
        {

            if(link.toLowerCase().startsWith("tel:"))
                dial(link);

            else
                openLink(link);

        }

    }

}
