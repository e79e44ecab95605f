/*
 * Supplies the navigation action from the record screen to the publish screen as a NavDirections
 * object that carries no arguments.
 */
package com.torlalix.voicemash.ui.record;

import com.torlalix.voicemash.R;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class RecordFragmentDirections
{
    private RecordFragmentDirections()
    {
    }

    public static NavDirections actionRecordFragmentToPublishFragment()
    {
        return new ActionOnlyNavDirections(R.id.action_recordFragment_to_publishFragment);
    }
}
