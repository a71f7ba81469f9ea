package com.melmelio.smart.control.lights;

import com.melmelio.core.model.Sequence;

/**
 * Receives the colour sequence tapped in a sequences list (see SequencesAdapter).
 */
public interface OnSequenceClickListener {
    void onSequenceClick(Sequence sequence);
}
