package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.string.IMTypePN;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Class for keeping system messages. A message can be shown to a certain
 * group of users during a given lifetime. Messages can
 * be acknowledged by each user.
 */
public class IMMessage {
    /** standard content key */
    public static final String CONTENT="content";
    private static final String LIFETIME="lifetime";
    private static final String GROUPS="groups";
    private static final String USERS="users";
    private static final String NOTIFIEDPREFIX="notified_";
    private static final String CREATOR="creator";
    /** key to identify the message's name */
    public static final String MESSAGENAME="messagename";
    /** key used to decide whether the acknowledge button is to be shown */
    public static final String SHOWOK="showOK";
    /** key used to set the border colour of the message */
    public static final String BORDERCOLOR="borderColor";
    /** key used to decide wheter a border is to be shown at all */
    public static final String SHOWBORDER="showBorder";
    private static final String CLEARACKTIME="clearacktime";
    private final String[] TIMEUNITS= new String[] {
          LocalizedMessage.getSimpleMessage("termMINUTES"), LocalizedMessage.getSimpleMessage("termHOURS"), LocalizedMessage.getSimpleMessage("termDAYS")
    };
    /** multiplication factors for the time units relative to minutes */
    public static final int[] TIMEUNITMULTIPLIERS={ 1, 60, 1440 };

    private final IMProperties m_props=new IMProperties();
    private final IMProperties m_ackProps=new IMProperties();
    private long m_fileTime=-1;
    private String m_messageName;
    private static IMMessage TMPMSG=new IMMessage();

    /** directory for saving messages. */
    public static final File MESSAGEDIR=new File(IMEnvBase.getEnv("MAIN_DATA")+"/messages");

    // the initialiser: makes sure the message directory exists
    static {
        MESSAGEDIR.mkdirs();
    }

    // returns the file with the given name in the message directory, or null if it lies outside of it
    private static File messageFile(String fname) {
        File f=new File(MESSAGEDIR,fname);
        try {
            String base=MESSAGEDIR.getCanonicalPath()+File.separator;
            if (f.getCanonicalPath().startsWith(base))
                return f;
        } catch (IOException e) {
            Helper.DEBUG("IMMessage.messageFile",Helper.throwable2String(e));
        }
        return null;
    }

    /**
     * Convenience method: Records the user's acknowledgement of the message
     * unless the user has already acknowledged it.
     * @param name the name of the message.
     * @param user the name of the user who accepted the message.
     */
    public static void doAcknowledge(String name,String user) {
        synchronized (TMPMSG) {
            TMPMSG.load(name);
            if (TMPMSG.whenNotified(user)==null) {
                TMPMSG.doAcknowledge(user);
                TMPMSG.saveAck(name);
            }
        }
    }

    /**
     * Returns an array of message files.
     * @return an array of filenames of messages.
     */
    public static String[] listMessageFiles() {
        return MESSAGEDIR.list(new FilenameFilter() {
            public boolean accept(File dir,String name) {
                return name.endsWith(".msg");
            }
        });
    }

    /**
     * Deletes a message from the server's file system.
     * @param name the name of the message
     */
    public static void delete(String name) {
        File msgFile=messageFile(name+".msg");
        if (msgFile!=null)
            msgFile.delete();
        File ackFile=messageFile(name+".ack");
        if (ackFile!=null)
            ackFile.delete();
    }

    /**
     * Renames a message on the server's file system.
     * @param oldName the old name of the message
     * @param newName the new name of the message
     */
    public static void rename(String oldName,String newName) {
        File oldMsg=messageFile(oldName+".msg");
        File newMsg=messageFile(newName+".msg");
        if (oldMsg!=null && newMsg!=null)
            oldMsg.renameTo(newMsg);
        File oldAck=messageFile(oldName+".ack");
        File newAck=messageFile(newName+".ack");
        if (oldAck!=null && newAck!=null)
            oldAck.renameTo(newAck);
    }

    /**
     * Convenience method: Checks if the specified filename represents
     * valid characters.
     * @param name the name to check.
     * @return true, if nothing but digits, a to z, A to Z,
     * space, underscore, dot and hyphen characters are in the string. False otherwise.
     */
    public static boolean isMessageNameValid(String name) {
        return Helper.containsOnly(name,"0..9a..zA..Z _.-");
    }

    /**
     * Convenience method: Checks whether the specified message file exists
     * @param name the file name to check.
     * @return true if the message exists, false otherwise.
     */
    public static boolean exists(String name) {
        File f=messageFile(name+".msg");
        return f!=null && f.exists();
    }

    /**
     * Creates a system message for all groups or users who have
     * a certain right.
     * @param name the message's base name.
     * @param contents the message lines.
     * @param right the right to check.
     * @param lifetime the message's lifetime in minutes.
     * @param clearTime the acknowledgement's display time in minutes.
     * @param newname if true, the message is saved with some added digits
     *    so it's unique. If false, the file name needs to be unique.
     * @return true, if a message was created. False, if no group or user
     *   has the right, or if the message file already exists and
     *   <code>newname</code> was false.
     * @throws SQLException if a database error occurs.
     */
    public static boolean createMessageByRight(String name,List<String> contents,String right,long lifetime,long clearTime,boolean newname) throws SQLException {
        boolean hasGroups=false;
        boolean hasUsers=false;
        IMMessage msg=new IMMessage();
        msg.setContent(contents.toArray(new String[0]));
        msg.setCreator("@system");
        msg.setLifetime(lifetime);
        msg.setClearAcktime(clearTime*60000);
        PreparedStatement stmt=IMEnv.getDB().prepareStatement("select * from "+IMEnvBase.getEnv("GROUPSTBL")+" WHERE RIGHTS like ?");
        stmt.setString(1,"%"+right+"%");
        ResultSet rs=stmt.executeQuery();
        List<String> list=new ArrayList<String>();
        while (rs.next()) {
            String l=rs.getString("ID");
            if (l!=null) {
                list.add(l);
                hasGroups=true;
            }
        }
        if (hasGroups)
            msg.setGroups(list.toArray(new String[0]));
        stmt.close();
        PreparedStatement stmt2=IMEnv.getDB().prepareStatement("select * from "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE RIGHTS like ?");
        stmt2.setString(1,"%"+right+"%");
        ResultSet rs2=stmt2.executeQuery();
        List<String> list2=new ArrayList<String>();
        while (rs2.next()) {
            String l=rs2.getString("ID");
            if (l!=null) {
                list2.add(l);
                hasUsers=true;
            }
        }
        if (hasUsers)
            msg.setUsers(list2.toArray(new String[0]));
        stmt2.close();
        if (!hasGroups && !hasUsers)
            return false;
        else if (newname) {  // find a new name
            long counter=0;
            while (exists(name+counter)) {
                counter++;
            }
            msg.save(name+counter);
        } else {
            if (exists(name))
                return false;
            msg.save(name);
        }
        return true;
    }

    /**
     * Standard empty constructor.
     */
    public IMMessage(){
    }

    /**
     * Standard constructor: loads the specified message file.
     * @param name the name of the message file.
     */
    public IMMessage(String name) {
        load(name);
    }

    /** auxiliary method */
    private void loadMsg(String fname) {
        if (!fname.endsWith(".msg"))
            return;
        m_messageName=fname.substring(0,fname.length()-4);
        m_props.clear();
        m_fileTime=-1;
        File f=messageFile(fname);
        if (f==null)
            return;
        if (!f.exists()) {
            Helper.DEBUG("IMMessage.loadFile","file not found: "+f.getAbsolutePath());
            return;
        }
        m_fileTime=f.lastModified();
        m_props.recRead(f.getAbsolutePath());
        m_props.setProperty(MESSAGENAME,m_messageName);
        loadAck(m_messageName+".ack");
    }

    private void loadAck(String fname) {
        if (!fname.endsWith(".ack"))
            return;
        m_messageName=fname.substring(0,fname.length()-4);
        m_ackProps.clear();
        m_ackProps.setProperty(MESSAGENAME,m_messageName);
        File f=messageFile(fname);
        if (f==null || !f.exists())
            return;
        m_ackProps.recRead(f.getAbsolutePath());
    }

    /**
     * Loads the specified message file.
     * @param name the name of the message file.
     */
    public void load(String name) {
        loadMsg(name+".msg");
        loadAck(name+".ack");
    }

    /**
     * Saves the changes of this message to its file.
     */
    public void save() {
        save(m_messageName);
    }

    /**
     * Saves the changes of the message to the specified file.
     * @param name the name of the message file.
     */
    public void save(String name) {
        File f=messageFile(name+".msg");
        if (f==null)
            return;
        m_props.recWrite(f.getAbsolutePath());
        m_fileTime=System.currentTimeMillis();
        saveAck(name);
    }

    /**
     * Saves the changes of the message's acknowledgements to the specified file.
     * @param name the name of the message file.
     */
    public void saveAck(String name) {
        File f=messageFile(name+".ack");
        if (f==null)
            return;
        m_ackProps.recWrite(f.getAbsolutePath());
    }

    /**
     * Returns the time when this message was created.
     * @return the time of the message file's last update.
     */
    public long getFileTime() {
        return m_fileTime;
    }

    /**
     * Returns the content of the message.
     * @return the content of the message or null, if no content is set.
     */
    public String getContent() {
        return Helper.htmlDecode(m_props.getProperty(CONTENT));
    }

    /**
     * Sets the content of the message.
     * @param lines the content lines.
     */
    public void setContent(String[] lines) {
        StringBuffer tmpstr=new StringBuffer("");
        for (int i=0; i<lines.length; i++) {
            tmpstr.append("\n"+lines[i]);
        }
        m_props.setProperty(CONTENT,Helper.htmlEncode((tmpstr.length()>0)?tmpstr.substring(1):""));
    }

    /**
     * Returns the message's creator.
     * @return the creator or &lt;support&gt; for default.
     */
    public String getCreator() {
        return(m_props.getProperty(CREATOR,"<support>"));
    }

    /**
     * Sets the message's creator.
     * @param creator the creator's name; &lt;support&gt; leaves the creator unchanged.
     */
    public void setCreator(String creator) {
        if ("<support>".equals(creator))
            return;
        m_props.setProperty(CREATOR,creator);
    }

    /**
     * Returns the point in time when the message expires.
     * @return the time the message expires.
     */
    public long getDeadline() {
        return m_fileTime+getLifetimeMillis();
    }

    /**
     * Returns the message's lifetime.
     * @return lifetime in minutes or 1440 if no valid lifetime is set.
     */
    public long getLifetime() {
        if (m_props.containsKey(LIFETIME)) {
            try {
                return Long.parseLong(m_props.getProperty(LIFETIME));
            } catch (NumberFormatException e) {
                return 1440;
            }
        }
        return 1440;
    }

    /**
     * Returns the message's lifetime in milliseconds.
     * @return the lifetime in milliseconds.
     */
    public long getLifetimeMillis() {
        return getLifetime()*60000;
    }

    /**
     * Sets the lifetime of the message.
     * @param minutes lifetime in minutes.
     */
    public void setLifetime(long minutes) {
        m_props.setProperty(LIFETIME,""+minutes);
    }

    /**
     * Returns the time after which acked messages can be cleared for a user.
     * @return the time for clearing acknowledgements in milliseconds.
     */
    public long getClearAcktime() {
        if (m_props.containsKey(CLEARACKTIME)) {
            try {
                return Long.parseLong(m_props.getProperty(CLEARACKTIME));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * This sets the time after which acknowledged messages can be cleared.
     * A value of 0 means that acknowledgements are never cleared.
     * @param millis the time for clearing acknowledgements in milliseconds.
     */
    public void setClearAcktime(long millis) {
        m_props.setProperty(CLEARACKTIME,""+millis);
    }

    /**
     * Internal method: Returns the list of elements represented
     * by the specified key.
     * @param key the key for searching.
     * @return the list of elements.
     */
    private List<String> getVals(String key) {
        if (!m_props.containsKey(key))
            return null;
        String tmpstr=m_props.getProperty(key);
        List<String> retval=new ArrayList<String>();
        StringTokenizer st=new StringTokenizer(tmpstr,"\n");
        while (st.hasMoreTokens()) {
            retval.add(st.nextToken());
        }
        if (retval.isEmpty())
            return null;
        return retval;
    }

    /**
     * Internal method: sets the parameters for the specified list.
     * @param key the key to set.
     * @param vals the list values.
     */
    public void setVals(String key,String[] vals) {
        if (vals==null || vals.length==0) {
            m_props.remove(key);
            return;
        }
        String tmpstr=vals[0];
        for (int i=1; i<vals.length; i++) {
            tmpstr=tmpstr+"\n"+vals[i];
        }
        m_props.setProperty(key,tmpstr);
    }
    
    /**
     * Returns all groups for whom the message is displayed.
     * @return the group names as a list. 
     */
    public List<String> getGroups() {
        return getVals(GROUPS);
    }

    /**
     * Sets groups for whom the message is displayed.
     * @param groups the groups to set or null for all.
     * */
    public void setGroups(String[] groups) {
        setVals(GROUPS,groups);
    }

    /**
     * Returns all users for whom the message is displayed.
     * @return the user names as a list. 
     */
    public List<String> getUsers() {
        return getVals(USERS);
    }

    /**
     * Sets users for whom the message is displayed.
     * @param users the users to set or null for all.
     * */
    public void setUsers(String[] users) {
        setVals(USERS,users);
    }

    /**
     * Decides whether the message is to be shown to the given user.
     * @param user the user id.
     * @param group the user's group.
     * @return true if the message should be displayed.
     */
    public boolean shouldShow(String user,String group) {
        if (user==null || System.currentTimeMillis()>getDeadline())
            return false;
        long clearAck=getClearAcktime();
        if (clearAck!=0) {
            long referenceTime=System.currentTimeMillis()-clearAck;
            Long whenNotified=whenNotified(user);
            if (whenNotified!=null && whenNotified.longValue()>=referenceTime) {
                return false;
            }
            clearAcknowledge(user);
            saveAck(m_messageName);
        }
        if (whenNotified(user)!=null)
            return false;
        List<String> vList=getUsers();
        List<String> gList=getGroups();
        if (vList==null && gList==null)
            return true;
        if (gList!=null && gList.contains(group))
            return true;
        if (vList!=null && vList.contains(user))
            return true;
        return false;
    }

    // returns the colour names and their localisation sorted by their names.
    private static SortedSet<String[]> getLocalizedSortedColours() {
        SortedSet<String[]> retval=new TreeSet<String[]>(new Comparator<String[]>(){
            public int compare(String[] arr1,String[] arr2) {
                return arr1[1].compareTo(arr2[1]);
            }
        });
        for (Map.Entry<String,String> entry : BORDERCOLORNAMES.entrySet()) {
            retval.add(new String[]{entry.getKey(),LocalizedMessage.getSimpleMessage(entry.getValue())});
        }
        return retval;
    }

    // maps the border colour names to their localisation keys
    static final Map<String,String> BORDERCOLORNAMES;
    static {
        BORDERCOLORNAMES=new HashMap<String,String>();
        BORDERCOLORNAMES.put("black","COLOR_BLACK");
        BORDERCOLORNAMES.put("blue","COLOR_BLUE");
        BORDERCOLORNAMES.put("gray","COLOR_GRAY");
        BORDERCOLORNAMES.put("green","COLOR_GREEN");
        BORDERCOLORNAMES.put("orange","COLOR_ORANGE");
        BORDERCOLORNAMES.put("purple","COLOR_PURPLE");
        BORDERCOLORNAMES.put("red","COLOR_RED");
        BORDERCOLORNAMES.put("white","COLOR_WHITE");
        BORDERCOLORNAMES.put("yellow","COLOR_YELLOW");
    }

    /**
     * Returns the HTML code for the edit screen of the message.
     * @param session the current session.
     * @param name the creator of a new message, or null to edit this message.
     * @return the HTML for the edit screen.
     */
    public String getEditForm(IMSession session,String name) {
        boolean isnew=name!=null;
        String creator=getCreator();
        if (isnew)
            creator=name;
        StringBuffer retval=new StringBuffer(1024);
        retval.append("<table width=100% border=1 cellspacing=0 cellpadding=0 class=BgShadow>\n");
        retval.append(Helper.header3D(LocalizedMessage.getSimpleMessage("GENERIC_FIELD")+","+LocalizedMessage.getSimpleMessage("GENERIC_EDIT"))+"\n");
        retval.append("<tr>\n");
        retval.append("<td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CREATOR")+"</td><td>"+Helper.htmlEncode(creator)+"<input type=hidden name=\""+CREATOR+"\" value=\""+Helper.htmlEncode(creator)+"\"></td></tr>\n");
        if (isnew)
          retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_MESSAGE_NAME")+"</td><td><input type=\"text\" name=\""+MESSAGENAME+"\" value=\"\"></td></tr>\n");
        else
          retval.append("<input type=hidden name=\""+MESSAGENAME+"\" value=\""+m_messageName+"\">\n");
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_DISPLAY_TO")+"</td>\n");
        retval.append("<td><table sellspacing=0 cellpadding=0><tr><td>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_USERS")+": </td><td>");
        retval.append("<select name=\""+USERS+"\" MULTIPLE size=6>\n");
        try (PreparedStatement pstmt=IMEnv.getDB().prepareStatement("SELECT ID,USERNAME FROM Access ORDER BY USERNAME,ID");
             ResultSet rs=pstmt.executeQuery()) {
            List<String> userlist=getUsers();
            while (rs.next()) {
                String id=rs.getString("ID");
                String uname=rs.getString("USERNAME");
                String dispname=((IMTypePN)IMType.getTypeFor("PN")).displayNameByFormat(uname,"ListNameFormat");
                boolean isSelected=(userlist!=null && userlist.contains(id));
                retval.append("  <option value=\""+id+"\""+((isSelected)?" SELECTED":"")+">"+dispname+" ("+id+")\n");
            }
        } catch (java.sql.SQLException e) {
            Helper.DEBUG("IMMessage.getEditForm",Helper.throwable2String(e));
        }
        retval.append("</select>\n");
        retval.append("</td><td>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_GROUPS")+":</td><td>");
        retval.append("<select name=\""+GROUPS+"\" MULTIPLE size=6>\n");
        String[] types=((IMTypegr)IMType.getTypeFor("gr")).enumValues();
        List<String> grouplist=getGroups();
        for (int i=0; i<types.length; i++) {
            String tmpstr=types[i];
            boolean isSelected=(grouplist!=null && grouplist.contains(tmpstr));
            retval.append("  <option value=\""+tmpstr+"\""+((isSelected)?" SELECTED":"")+">"+tmpstr+"\n");
        }
        retval.append("</select>\n");
        retval.append("</td></tr></table></td></tr>\n");
        long lifetime=getLifetime();
        long ltime=lifetime;
        int mult=0;
        if ((lifetime%1440)==0) {
            ltime=lifetime/1440;
            mult=2;
        } else if ((lifetime%60)==0) {
            ltime=lifetime/60;
            mult=1;
        }
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_DISPLAY_FOR")+"</td><td>");																		
        retval.append("<input type=text name=\""+LIFETIME+"\" value=\""+ltime+"\">&nbsp;\n");
        retval.append("<select name=\"timeMultiplier\">\n");
        for (int i=0; i<TIMEUNITS.length; i++) {
            retval.append("<option value=\""+TIMEUNITMULTIPLIERS[i]+"\""+((i==mult)?" selected":"")+">"+TIMEUNITS[i]+"\n");
        }
        retval.append("</select></td></tr>\n");
        boolean showOK= "true".equals(m_props.getProperty(SHOWOK,"true"));
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_SHOW_OK_BUTTON")+"</td>"+
            "<td><input type=checkbox name=\""+SHOWOK+"\" value=\"true\""+((showOK)?" checked":"")+"></td></tr>\n");
        // show border and border colour.
        boolean showBorder="true".equals(m_props.getProperty(SHOWBORDER,"true"));
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_SHOW_BORDER")+"</td>"+
           "<td><input type=checkbox name=\""+SHOWBORDER+"\" id=\""+SHOWBORDER+"\" value=\"true\""+((showBorder)?" checked":"")+">"+
           "<script>\n$('#"+SHOWBORDER+"').click(function(){\n"+
           "    $('#"+BORDERCOLOR+"').prop('disabled', $(this).is(':checked')?false:true);\n"+
           "});\n</script>"+
           "</td></tr>\n");
        String borderColour=m_props.getProperty(BORDERCOLOR,"red").toLowerCase();
        SortedSet<String[]> sortedColours=getLocalizedSortedColours();
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_BORDER_COLOR")+"</td>");  
        retval.append("\n<td><select id=\""+BORDERCOLOR+"\" name=\""+BORDERCOLOR+"\""+((showBorder)?"":" disabled")+">");
        
        for (String[] colourSet : sortedColours) {
            retval.append("\n\t<option value=\""+colourSet[0]+"\""+((borderColour.equals(colourSet[0]))?" selected":"")+">"+colourSet[1]+"</option>");
        }
        retval.append("\n</select></td></tr>\n");
        String content=getContent();
        if (content==null)
            content="";
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CONTENT")+"</td><td><textarea cols=100 rows=10 name=\""+CONTENT+"\">"+Helper.htmlEncode(content)+"</textarea>");
        retval.append("&nbsp;&nbsp;<a href=\"JavaScript:doPreview()\">"+JSHelper.getJsLocalizedButton("BUTTON_PREVIEW","BUTTON_NULL",false)+"</a></td></tr>\n");
        retval.append("<tr><td align=right colspan=2>"+((isnew)?"<input type=hidden name=\"shouldReset\" value=\"true\">":"<input type=checkbox name=\"shouldReset\" value=\"true\"> "+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CLEAR_ACKNOWLEDGEMENTS")+"&nbsp;&nbsp;")+JSHelper.getJsInputLocalizedButton(session,"BUTTON_SAVE","","")+"&nbsp;&nbsp;<a href=\"JavaScript:history.back()\">"+JSHelper.getJsLocalizedButton("BUTTON_CANCEL","BUTTON_NULL",false)+"</a></td></tr>\n");
        retval.append("</table>\n");
        return retval.toString();
    }

    /**
     * Grabs the settings from an IMRequest() and configures the message
     * accordingly.
     * @param HTMLData the data to analyse.
     */
    public void parseEditResult(IMRequest HTMLData) {
        Helper.DEBUG("IMMessage.parseEditResult","called");
        m_messageName=HTMLData.getVal(MESSAGENAME);
        boolean shouldReset="true".equals(HTMLData.getVal("shouldReset"));
        if (!shouldReset) {
            load(m_messageName);
            Iterator<?> it=m_props.keySet().iterator();
            Set<String> deleteKeys=new HashSet<String>();
            while (it.hasNext()) {
                String tmpstr=(String)it.next();
                if (!tmpstr.startsWith(NOTIFIEDPREFIX))
                    deleteKeys.add(tmpstr);
            }
            it=deleteKeys.iterator();
            while (it.hasNext()) {
                m_props.remove(it.next());
            }
        }
        setCreator(HTMLData.getVal(CREATOR));
        if (HTMLData.size(USERS)>0)
            setUsers(HTMLData.getVals(USERS));
        if (HTMLData.size(GROUPS)>0)
            setGroups(HTMLData.getVals(GROUPS));
        try {
            setLifetime(Long.parseLong(HTMLData.getVal(LIFETIME))*Long.parseLong(HTMLData.getVal("timeMultiplier")));
        } catch (NumberFormatException e) {}
        setContent(HTMLData.getVals(CONTENT));
        m_props.setProperty(SHOWOK,HTMLData.getVal(SHOWOK,"false"));
        m_props.setProperty(SHOWBORDER,HTMLData.getVal(SHOWBORDER,"false"));  
        // an empty border colour falls back to red.
        String tmpstr=HTMLData.getVal(BORDERCOLOR,"red");
        if (tmpstr.length()==0)
            tmpstr="red";
        m_props.setProperty(BORDERCOLOR,tmpstr);  
    }

    /**
     * Returns a detailed view for the current message.
     * @param session the current session.
     * @return detailed message view.
     */
    public String generateQuickView(IMSession session) {
        StringBuffer retval=new StringBuffer(1024);
        String creator=getCreator();
        retval.append("<table border=1 cellspacing=0 cellpadding=0 class=BgShadow width=\"100%\">\n");
        retval.append("<tr>\n");
        retval.append("<td class=BgMedDark> "+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CREATOR")+"</td><td>"+Helper.htmlEncode(creator)+"</td></tr>\n");
        List<String> userlist=getUsers();
        List<String> grouplist=getGroups();
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_DISPLAYED_TO")+"</td>");
        if (userlist==null && grouplist==null) {
            retval.append("<td>"+LocalizedMessage.getSimpleMessage("GENERIC_EVERYBODY")+"</td></tr>\n");
        } else {
            retval.append("<td>\n");
            retval.append("<table><tr>");
            if (grouplist!=null && grouplist.size()>0) {
                retval.append("<td><i>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_GROUPS").toUpperCase()+":</i><br>\n");
                for (int i=0; i<grouplist.size(); i++) {
                    retval.append(grouplist.get(i)+"<br>");
                }
                retval.append("</td>\n");
            }
            if (userlist!=null && userlist.size()>0) {
                retval.append("<td><i>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_USERS").toUpperCase()+":</i><br>\n");
                for (int i=0; i<userlist.size(); i++) {
                    retval.append(userlist.get(i)+"<br>");
                }
                retval.append("</td>\n");
            }
            retval.append("</tr></table></td></tr>\n");
        }
        long lifetime=getLifetime();
        long ltime=lifetime;
        int mult=0;
        if ((lifetime%1440)==0) {
            ltime=lifetime/1440;
            mult=2;
        } else if ((lifetime%60)==0) {
            ltime=lifetime/60;
            mult=1;
        }
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_DISPLAY_FOR")+"</td><td>"+ltime+" "+TIMEUNITS[mult] +" "+LocalizedMessage.getSimpleMessage("GENERIC_FROM")+"  "+Helper.longToDateTimeSeparated(m_fileTime)+"</td></tr>\n");
        String content=getContent();
        if (content==null)
            content="";
        retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_CONTENT")+"</td><td><table border=1><tr><td>"+content+"</td></tr></table></td></tr>\n");
        Set<String> notifiedSet=getNotifiedUsers();

        if (!notifiedSet.isEmpty()) {
            retval.append("<tr><td class=BgMedDark>"+LocalizedMessage.getSimpleMessage("IMADMIN_MESSAGES_NOTIFIED_USERS")+"</td><td><table>");
            String[] notified=notifiedSet.toArray(new String[0]);
            Arrays.sort(notified);
            for (int i=0; i*4<notified.length; i++) {
                retval.append("<tr>");
                for (int j=0; j<4; j++) {
                    int cnt=i*4+j;

                    if (cnt>=notified.length || whenNotified(notified[cnt])==null)
                        retval.append("<td>&nbsp;</td>");
                    else
                        retval.append("<td><b>"+notified[cnt]+"</b>: "+Helper.longToDateTimeSeparated(whenNotified(notified[cnt]).longValue())+"</td>");
                }
                retval.append("</tr>");
            }
            retval.append("</table></td></tr>\n");
        }
        retval.append("<tr><td align=center colspan=2><a href=\"JavaScript:history.back()\">"+JSHelper.getJsLocalizedButton("BUTTON_BACK","BUTTON_NULL",false)+"</a></td></tr>\n");
        retval.append("</table>\n");
        return retval.toString();
    }

    /**
     * Returns the users who already acknowledged this message.
     * @return the user IDs.
     */ 
    public Set<String> getNotifiedUsers() {
        Iterator<?> it=m_ackProps.keySet().iterator();
        Set<String> retval=new HashSet<String>();
        while (it.hasNext()) {
            String tmpstr=(String)it.next();
            if (tmpstr.startsWith(NOTIFIEDPREFIX))
                retval.add(tmpstr.substring(NOTIFIEDPREFIX.length()));
        }
        return retval; 
    }

    /**
     * Sets a user's acknowledgement for the message.
     * @param user The user to acknowledge for.
     */
    public void doAcknowledge(String user){
        m_ackProps.setProperty(NOTIFIEDPREFIX+user,""+System.currentTimeMillis());
    }

    /**
     * Clears a user's acknowledgement for the message.
     * @param user the user to clear.
     */
    public void clearAcknowledge(String user) {
        m_ackProps.remove(NOTIFIEDPREFIX+user);
    }

    /**
     * Checks whe a user notified that he/she acknowledged the
     * message.
     * @param user the user id to check.
     * @return null, if the user wasn't notified - else the point in
     *  time when the notification was made.
     */
    public Long whenNotified(String user) {
        if (!m_ackProps.containsKey(NOTIFIEDPREFIX+user)) {
            return null;
        }
        try {
            return new Long(m_ackProps.getProperty(NOTIFIEDPREFIX+user));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * This method returns the current message's content enclosed
     * by the HTML code for border colour and the OK button (if
     * applicable).
     * @param session the current session.
     * @return the HTML code.
     */
    public String getMessageHTML(IMSession session) {
        StringBuffer retval=new StringBuffer(1024);
        boolean showOK= "true".equals(m_props.getProperty(SHOWOK,"true"));
        boolean showBorder= "true".equals(m_props.getProperty(SHOWBORDER,"true"));
        if (showBorder) {
            String borderColour=m_props.getProperty(BORDERCOLOR,"red");
            retval.append("<table width=\"100%\" border=1 cellpadding=2 cellspacing=0 style=\"background-color: "+borderColour+"\"><tr><td>\n");
        }
        retval.append("<table width=\"100%\" border=0 cellpadding=0 cellspacing=0><tr><td class=BgShadow>\n");
        retval.append(getContent());
        if (showOK) {
            retval.append("\n</td></tr>");
            retval.append("<tr><td class=BgShadow align=right>");
            retval.append("<a href=\"JavaScript:jsPopup('/main/acknowledge.jsp?cMessage="+Helper.URLEncode(m_messageName)+"','',true,true);\">"+JSHelper.getJsLocalizedButton("BUTTON_OK","BUTTON_NULL",false)+"</a>&nbsp;&nbsp;");
        }
        if (showBorder)
            retval.append("</td></tr></table>");
        retval.append("</td></tr></table>");
        return retval.toString();
    }

    /**
     * Encloses the given text in a bordered table.
     * @param msg the message to use
     * @return the HTML text shown
     */
    public static String getPlainMessageHTML(String msg) {
        StringBuffer retval=new StringBuffer(125+msg.length());
        retval.append("<table width=\"100%\" border=1 cellpadding=0 cellspacing=0><tr><td class=BgShadow>\n");
        retval.append(msg);
        retval.append("\n</td></tr></table>");
        return retval.toString();
    }


}
