/*
 * Wraps the Evernote Android SDK behind a lazily created singleton. initialize must run first: it
 * builds the session with the configured key, secret and service and registers it as the SDK
 * singleton. authenticate, getNotes and listNotebooks all depend on that session. Query failures
 * come back as null.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;

import java.util.List;

public class Evernote {
    private static Evernote instance;
    
    private static final String apiKey = "YOUR_CONSUMER_KEY";
    private static final String apiSecret = "YOUR_CONSUMER_SECRET";
    /**
     * Evernote service used when building the session.
     */
    private static final EvernoteSession.EvernoteService service = EvernoteSession.EvernoteService.PRODUCTION;
    
    /**
     * Enables access to app-linked notebooks when building the session.
     */
    private static final boolean linkedNotebooksEnabled = true;
    
    private EvernoteSession session;
    
    /**
     * Created on the first call; session stays unset until initialize runs.
     */
    public static Evernote getInstance(){
        if( instance == null ){
            instance = new Evernote();
        }
        return instance;
    }
    
    public void authenticate(Activity context){
        session.authenticate(context);
    }
    
    /**
     * Finds up to count notes from offset, ordered by update time, then fetches each note again
     * with its content, so there is one extra request per note.
     */
    public List<Note> getNotes(int offset,int count){
        NoteFilter filter = new NoteFilter();
        filter.setOrder(NoteSortOrder.UPDATED.getValue());
        try {
            EvernoteSession evernoteSession = EvernoteSession.getInstance();
            EvernoteNoteStoreClient client = evernoteSession.getEvernoteClientFactory().getNoteStoreClient();
            NoteList noteList = client.findNotes(filter, offset, count);
            List<Note> notes = noteList.getNotes();
            for( Note item:notes ){
                // The getNote flags ask for content only, with no resource data, recognition data
                // or alternate data.
                item.setContent(client.getNote(item.getGuid(), true,false,false,false).getContent());
            }
            return notes;
        } catch (Exception e) {
            
        }
        // Any failure, including one in a single getNote, discards the whole batch and returns
        // null.
        return null;
    }
    
    public void initialize(Context context){
        EvernoteSession.Builder builder = new EvernoteSession.Builder(context);
        builder.setEvernoteService(service);
        builder.setSupportAppLinkedNotebooks(linkedNotebooksEnabled);
        builder.setForceAuthenticationInThirdPartyApp(true);
        session = builder.build(apiKey, apiSecret);
        // Registers this session so that EvernoteSession.getInstance() in the query methods
        // returns it.
        session.asSingleton();
    }

    public List<Notebook> listNotebooks(){
        EvernoteSession evernoteSession =  EvernoteSession.getInstance();
        // Obtained outside the try, so a failure here is not turned into null.
        EvernoteNoteStoreClient client = evernoteSession.getEvernoteClientFactory().getNoteStoreClient();
        try {
            return client.listNotebooks();
        } catch (Exception e) {
           e.printStackTrace();
        }
        return null;
    }
}
