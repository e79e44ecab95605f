package com.torlalix.voicemash.ui.record;

import com.torlalix.voicemash.R;

import d.r.a;
import d.r.l_2;

public class RecordFragmentDirections
{
    private RecordFragmentDirections()
    {
    }

    /**
     * Only the action id is given; no arguments are attached.
     */
    public static l_2 actionRecordFragmentToPublishFragment()
    {
        return new a(R.id.action_recordFragment_to_publishFragment);
    }
}
