/*
 * Fragment whose onCreateView returns null, so it has no view of its own. setOwner only stores the
 * host, and the button, image, editor and index fields are never assigned here beyond their
 * initial values.
 */
package app.calculator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import ui.OwnerHost;

public class PlaceholderFragment
  extends SimpleFragment
{

    private OwnerHost owner;
    private Button actionButton = null;
    private ImageView iconView = null;
    private SharedPreferences.Editor editor = null;
    private int selectedIndex = 0;


    public void setOwner(OwnerHost owner)
    {

        this.owner = owner;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {

        return null;

    }

}
