/*
 * Base for non-dialog components that broadcast completion changes. Subclasses call
 * fireCompletionEvent, which calls completed or uncompleted on each registered listener in the
 * order the listeners were added.
 */
package com.evvalio.generickms;

import java.util.ArrayList;
import java.util.List;

public abstract class KmsCompletionObserver implements KmsCompletableComponent {
    private final List<KmsCompletionListener> listeners = new ArrayList<KmsCompletionListener>();
    
    protected KmsCompletionObserver() {}
    
    public void addCompletionListener(KmsCompletionListener kui){
        listeners.add(kui);
    }
    
    
    protected void fireCompletionEvent(boolean completed){
        for( KmsCompletionListener listener : listeners ) {
            if( completed ){
                listener.completed();
            } else {
                listener.uncompleted();
            }
        }
    }
}
