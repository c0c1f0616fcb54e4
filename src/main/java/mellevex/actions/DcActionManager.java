package mellevex.actions;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.util.Helper;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** This class is a gaggle of static methods */
public class DcActionManager {
	static Properties nameIndex = new Properties();
	static Properties colIDindex = new Properties();
	/**
	 * Runs once on class load. A failed license check is only logged, so both indexes are still
	 * built from getActions().
	 */
	static
	{
		try
		{
			TabBean.checkLicense(null,true);
		}
		catch (IMException e)
		{
			Helper.ERRORLOG("TabBean",Helper.toString(e));
		}
		DcAction[] da = getActions();
		for( int i = 0; i < da.length; i++ ) {
			String classname = da[i].getClass().getName();
			nameIndex.setProperty( da[i].getName(), classname );
			// Only class names are stored. A later action with the same name or FID replaces the
			// earlier entry.
			colIDindex.setProperty(da[i].getFID(), classname);
		}
	}

	/**
	 * Gets all <code>DcAction</code> classes that can be used against
	 * groups.
	 *
	 * @return	An array that may have 0 length
	 */
	public static DcAction[] getGroupActions( ) {
		List<DcAction> list = new Vector<DcAction>( );
		if ( TabBean.hasLicense(128) )
			list.add( new DcNotify( ) );
		return list.toArray( new DcAction[list.size()] );
	}

	/**
	 * Gets all the DcAction classes
	 *
	 * @return	An array that may have 0 length
	 */
	public static DcAction[] getActions( ) {
		List<DcAction> list = new Vector<DcAction>( );
		if ( TabBean.hasLicense(128) )
			list.add( new DcNotify( ) );
		list.add( new DcDelete( ) );

		boolean dbOnly = false;
		try {
			// If the device lookup fails, dbOnly stays false and the file-based actions are
			// included.
			dbOnly = DotcomConfig.selfDevice().isDbOnly();
		} catch (IMException e) {
			Helper.DEBUG("getActions()", e.toString());
		}
		if (dbOnly == false) {
			list.add( new DcPrintRep( ) );
			if ( TabBean.hasLicense(4096) )
			{}
		}
		list.add( new DcForward( ) );
		list.add( new DcRetrieve( ) );
		if (dbOnly == false) {
			list.add( new DcCompress( ) );
			list.add( new DcCopy( ) );
			list.add( new DcEdit( ) );
		}
		return list.toArray( new DcAction[list.size()] );
	}

	/**
	 * Gets a new instance of the DcAction class registered under the name.
	 *
	 * @param	name	The name of the DcAction class.
	 */
	public static DcAction getActionForName( String name ) {
		if ( name == null )
			return null;
		// Each lookup makes a fresh instance. An unknown name, or any failure while loading or
		// instantiating the class, returns null.
		try {
			String clname = nameIndex.getProperty( name );
			if ( clname == null )
				return null;
			Class cl = Class.forName( clname );
			return (DcAction)cl.newInstance( );
		} catch ( Throwable th ) {
			return null;
		}
	}

	/**
	 * Same as getActionForName, but keyed by the FID indexed at class load.
	 */
	public static DcAction getActionForColID( String colID ) {
		if( colID == null ) return null;
		try {
			String clname = colIDindex.getProperty( colID );
			if ( clname == null )
				return null;
			Class cl = Class.forName( clname );
			return (DcAction)cl.newInstance( );
		} catch ( Throwable th ) {
			return null;
		}
	}


}
