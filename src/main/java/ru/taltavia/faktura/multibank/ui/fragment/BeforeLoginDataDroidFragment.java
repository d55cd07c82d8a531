/*
 * Lets DataDroid fragments be shown before login by answering true to the session's AvailableHost
 * check.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import ru.taltavia.faktura.network.AbstractSession;

public abstract class BeforeLoginDataDroidFragment extends DataDroidFragment
        implements AbstractSession.AvailableHost {

    @Override
    public boolean availableWithoutSession() {
        return true;
    }
}
