/*
 * Reflection helpers that push values parsed during a build into target objects, plus lookups of
 * environment variables and system properties. build makes a Build context holding a copy of the
 * token map, then hands control to the root Obj that the block finds. Each setField overload runs
 * a fixed ladder of attempts: setters named from the symbol, public fields, array or per-element
 * setters, and, for a Facade, the real object and then the facade's own setter. A try* helper
 * returning true ends the caller's search; false lets it move to the next attempt. Environment
 * values are read once from a shell listing and cached for later lookups.
 */
package com.cyroro.ace;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
	generic utils


**/

public class Gen
{
	/**
	 * Gates every debug log call in this class; while false, no log message strings are built.
	 */
	public static boolean Z = false;

	public static void log( int nTyp, String sMsg ){ Eng.log( nTyp, sMsg ); }


	/***************************************************************************

		CreateObj/Build related support

		--- pulls handlers from Block to invoke them!


	*****/

	public static class Build  // context of build
	{
		boolean bDidRootExec = false;
		/**
		 * Per-build copy of the caller's tokens, which also holds this Build under "ace.build.obj"
		 * so that code further down the build can reach it.
		 */
		HashMap oToks; 
	}

    /**
     * Hook for an Obj's create step; this class never calls it, so the order of init and complete
     * rests with the caller.
     */
    public interface CoOp  // handle Create/Object on block during Build
    {
	 	public void init( HashMap oToks, Eng.Obj oObj, Object oData ) throws Exception;
		public void complete( HashMap oToks, Eng.Obj oObj ) throws Exception;
    }

	/**
	 * The setField overloads fall back to this: they retry against getRealClass/getRealObject and,
	 * when that fails, pass the real object as oBld to the matching setStrField or setObjField.
	 */
	public interface Facade  // optional facade supports field load from tag-like Object
	{
		public void init( HashMap oToks, Eng.Obj oObj ) throws Exception;
		public Object getRealObject() throws Exception;
		public Class getRealClass() throws Exception;

		public void setStrField( Object oBld, Eng.FldLike oFld, String sStr )throws Exception;
		public void setObjField( Object oBld, Eng.FldLike oFld, Object oData )throws Exception;
		public void setObjField( Object oBld, Eng.FldLike oFld, ArrayList oLst )throws Exception;
		public void setObjField( Object oBld, Eng.FldLike oFld, Eng.Pair[] oPairs )throws Exception;

		public String[] dump( Object oBld );
	}

    public interface Reuse  // optional reuse
    {
    }



    /**
     * Strict form: a missing root Obj throws rather than returning null.
     */
    public static Object build( HashMap oToks, Eng.Block oBlk, String sRootObjType, String sRootObj ) throws Exception
    {
    	return build( oToks, oBlk, sRootObjType, sRootObj, false );
    }

    /**
     * When the block has no such root Obj, bOpt chooses between returning null and throwing;
     * otherwise the value comes straight from the root Obj's own build.
     */
    public static Object build( HashMap oToks, Eng.Block oBlk, String sRootObjType, String sRootObj, boolean bOpt ) throws Exception
    {
        if(Z)log( Eng.klGEN, "Build invoked" );

    	Eng.Obj oObj = oBlk.getRootObj( sRootObjType, sRootObj );  // root Obj
    	if( oObj == null )
    	{
    		if( bOpt )
    			return( null );
    		throw Eng.e( "Cannot locate RootObj "+sRootObjType+" named "+sRootObj );
    	}
    	Build oB = new Build();
    	// HashMap.clone is shallow, so values are shared but new keys such as the Build handle
    	// stay off the caller's map.
    	oB.oToks = (HashMap) oToks.clone();
    	oB.oToks.put( "ace.build.obj", oB );  // handle to Build Obj

    	Object o = oObj.build( oBlk.oRoot, oB );

    	return( o );
    }

    /**
     * FldLike that carries only a symbol, used where no parsed Verb exists.
     */
    public static class SymFld implements Eng.FldLike
    {
    	String sSym;
    	public SymFld( String sSym ){ this.sSym = sSym; }
    	public String getSym(){ return( sSym ); }
    }

    /**
     * Only tries a setter that accepts the String as it is; when none matches, the call returns
     * without setting anything and without error.
     */
    public static void setNameField( Object oBld, String sSym, String sStr  ) throws Exception
    {
       	if(Z)log( Eng.klSYM, "Setting "+sSym+" to "+sStr );
        if( sStr == null )  // nothing to do!
        	return;

		// symbol-based field, no reflected Field needed
		SymFld oFld = new SymFld( sSym );
       	// The runtime class is used so setters declared on subclasses are found.
       	Class oCls = oBld.getClass(); // better Cls to seek Fld/Method

       	if( tryByMethod( oCls, oBld, oFld, sStr ) )
       		return;

	}

    /**
     * String ladder: a setter whose parameter type can be built from a String, then a setter that
     * accepts a String itself, then the Facade route, then a public field. Example: with
     * setPath(File) and setPath(String), symbol "path" and "a/b" reach setPath(File) first.
     */
    public static void setField( Object oBld, Eng.FldLike oFld, String sStr )  throws Exception
    {
       	if(Z)log( Eng.klSET, "setField "+oFld.getSym()+" to "+sStr );
       	Class oCls = oBld.getClass(); // better Cls to seek Fld/Method

        // STRING only operations

        	// ALWAYS try for setter taking a String-constructible type first, to pick up custom defined method
        	if( tryByOverloadedMethod( oCls, oBld, oFld, sStr ) )  // Tests element/Cls
        		return;

            if( tryByMethod( oCls, oBld, oFld, sStr ) )  // Tests element/Cls
            	return;  // may be NULL, but worked

            // For a Facade this branch always returns, ending with setStrField, so the
            // public-field attempt below is reached only by non-facade objects.
            if( Facade.class.isAssignableFrom( oCls ) )
            {
            	Facade oFace = (Facade) oBld;

    			// retry against the real object behind the facade
    			oCls = oFace.getRealClass();
            	if(Z)log( Eng.klSET, "Try direct approach via "+oCls.getName() );
    			Object o2 = oFace.getRealObject();

    			if( tryByOverloadedMethod( oCls, o2, oFld, sStr ) )  // Tests element/Cls
            		return;

    			if( tryByField( oCls, o2, oFld, sStr ) )
    				return;
                if( tryByMethod( oCls, o2, oFld, sStr ) )  // Tests element/Cls
                	return;  // may be NULL, worked

                // let the facade handle the String itself
                oFace.setStrField( o2, oFld, sStr);
                return;
            }

            if( tryByField( oCls, oBld, oFld, sStr ) )
            	return;

            // The message reads the line number from oFld cast to Eng.Verb, so reaching this point
            // expects a Verb.
            throw e( (Eng.Verb) oFld, "Cannot set field to "+sStr+" "+oBld.getClass().getName() +" "+oCls.getName() );
    }

    /**
     * Pair ladder: a single-argument setter that accepts the Pair[] itself, then the Facade's
     * setObjField (no reflective retry on the real object), then one key/value setter call per
     * pair.
     */
    public static void setField( Object oBld, Eng.FldLike oFL, Eng.Pair[] oPairs ) throws Exception
    {
    	if(Z)log( Eng.klSET, "Setting "+oFL.getSym()+" by pairs "+oPairs.length );
        // Pair Operations
    	Class oCls = oBld.getClass();

        if( tryByMethod( oCls, oBld, oFL, oPairs ) )
            return;

        if( Facade.class.isAssignableFrom( oCls ) )
        {
        	Facade oFace = (Facade) oBld;
        	oCls = oFace.getRealClass();
        	if(Z)log( Eng.klSET, "Try direct approach via "+oCls.getName() );
            Object o2 = oFace.getRealObject();
            oFace.setObjField( o2, oFL, oPairs);

        	return;
        }
        if( tryByIteration( oCls, oBld, oFL, oPairs ) )
        	return;

    	throw e( (Eng.Verb) oFL, "Cannot set field using Pairs "+oBld.getClass().getName() +" "+oCls.getName() );

    }

    /**
     * Object ladder: a public field first and then a setter, the reverse of the String order; a
     * Facade then retries both on its real object before its own setObjField.
     */
    public static void setField( Object oBld, Eng.FldLike oFld, Object oData ) throws Exception
    {
        	if(Z)log( Eng.klSET, "Setting "+oFld.getSym()+" to "+(oData==null?"NULL":oData.getClass().getName()) );
        // single object operations
        	Class oCls = oBld.getClass();

        	// null has its own path because the type checks below call oData.getClass(); fields
        	// and setters get false, 0 or null instead.
        	if( oData == null )
        	{
        	        if( tryByField( oCls, oBld, oFld ) )
        	            return;
        	        if( tryByMethod( oCls, oBld, oFld ) )
        	            return;
        	        throw e( (Eng.Verb) oFld, "Cannot set field to NULL" );
        	}

        	if( tryByField( oCls, oBld, oFld, oData ) )
                    return;

                if( tryByMethod( oCls, oBld, oFld, oData ) )
                    return;

        	if( Facade.class.isAssignableFrom( oCls ) )
        	{
        		Facade oFace = (Facade) oBld;

        		oCls = oFace.getRealClass();

        		Object o2 = oFace.getRealObject();
        		if( tryByField( oCls, o2, oFld, oData ) )
        			return;
                	if( tryByMethod( oCls, o2, oFld, oData ) )  // Tests element field
                		return;

            		// craft generic
            		oFace.setObjField( o2, oFld, oData);
                	return;
        	}

        	throw e( (Eng.Verb) oFld, "Cannot set field to "+oData.getClass().getName() );
    }

    /**
     * ArrayList ladder: a setter accepting the list whole, an array-parameter setter, a
     * per-element setter, then the Facade.
     */
    public static void setField( Object oBld, Eng.FldLike oFL, ArrayList oLst ) throws Exception
    {
    	if(Z)log( Eng.klSET, "Setting "+oFL.getSym()+" via ArrayList" );
        // ArrayList Operations
    	Class oCls = oBld.getClass();

        if( tryByMethod( oCls, oBld, oFL, oLst ) )
            return;

    	// tryAsArray returns true for an empty list without calling anything, so an empty list
    	// never reaches the later attempts.
    	if( tryAsArray( oCls, oBld, oFL, oLst ) )
    		return;

    	if( tryByIteration( oCls, oBld, oFL, oLst ) )
    		return;

    	if( Facade.class.isAssignableFrom( oCls ) )
    	{
    		Facade oFace = (Facade) oBld;

    		oCls = oFace.getRealClass();

    		Object o2 = oFace.getRealObject();
    		if( tryByMethod( oCls, o2, oFL, oLst ) )
    			return;
    		if( tryByArrayMethod( oCls, o2, oFL, oLst ) )
    			return;

            oFace.setObjField( o2, oFL, oLst);
    		return;
    	}

    	throw e( (Eng.Verb) oFL, "Cannot set field" );

    }


    /**
     * Considers only public fields, including inherited ones. Primitive boolean and int accept
     * only an exact Boolean or Integer; any other primitive fails the assignability test against a
     * wrapper class. Example: an int field given a Long returns false.
     */
    private static boolean tryByField( Class oCls, Object oBld, Eng.FldLike oFld, Object oData ) throws Exception
    {

        // try field
        Field oF = null;
        if( Z)log(Eng.klSET,"Attempt set "+oFld.getSym()+" via field, dataClass="+oData.getClass().getName() );
        try { oF = oCls.getField( oFld.getSym() ); }
        catch( NoSuchFieldException e ) {
        	return( false );
        }
        if( oF != null )
        {
            Class oFldCls = oF.getType();
            if( Z)log(Eng.klSET,"Attempt set type="+oFldCls.getName()+" via field "+oData.getClass().getName());
            // test required assignability -- but not for PRIMITIVES
            // - test for basic primitives when getType is int/boolean
            if( oFldCls == boolean.class )  // primitive boolean
            {
               Class oXCls = oData.getClass();
               if( oXCls == Boolean.class )
               {
                  Boolean oS = (Boolean) oData;
                  oF.setBoolean( oBld, oS.booleanValue() );
                  return( true );
               }
            }
            else if( oFldCls == int.class )
            {
              Class oXCls = oData.getClass();
              if( oXCls == Integer.class )
              {
                  Integer oS = (Integer) oData;
                  oF.setInt( oBld, oS.intValue() );
                  return( true );
              }
            }
            else if( oF.getType().isAssignableFrom( oData.getClass() ) )
            {
                if( Z)log( Eng.klSET, "Setting "+oFld.getSym()+" via field");
                oF.set( oBld, oData );
            	return( true );
            }
        }
    	return( false );
    }

    // NULL variant: primitives get their default value

    private static boolean tryByField( Class oCls, Object oBld, Eng.FldLike oFld ) throws Exception
    {
        Field oF = null;
        if( Z)log(Eng.klSET,"Attempt set "+oFld.getSym()+" via field NULL" );

        try { oF = oCls.getField( oFld.getSym() ); }
        catch( NoSuchFieldException e ) {
        	return( false );
        }
        if( oF != null )
        {
            Class oFldCls = oF.getType();
            if( Z)log(Eng.klSET,"Attempt set type="+oFldCls.getName()+" via field NULL" );

            if( oFldCls == boolean.class )
            {
                oF.setBoolean( oBld, false );
            	return( true );
            }
            if( oFldCls == int.class )
            {
            	oF.setInt( oBld, 0 );
            }
            else
            	oF.set( oBld, null );
            return( true );

        }
    	return( false );
    }

    /**
     * Builds "set" plus the symbol with its first letter upper-cased, so "path" becomes "setPath";
     * "addText" is kept unchanged. An empty symbol makes substring throw.
     */
    private static String getSetName( String sFldName )
    {
    	if( sFldName.equals("addText"))
    		return( sFldName );
    	return( "set"+sFldName.substring(0,1).toUpperCase()+sFldName.substring(1) );
    }

    /**
     * Uses the first public one-argument setter whose non-String parameter type has a public
     * (String) constructor. It builds that value from the text and passes it in. Example: "12"
     * with setCount(Integer) calls setCount(new Integer("12")); setCount(int) is skipped because
     * int has no constructor. The order of getMethods is unspecified, so with several such setters
     * the one chosen can vary.
     */
    private static boolean tryByOverloadedMethod( Class oCls, Object oBld, Eng.FldLike oFld, String sData ) throws Exception
    {
    	String sSetter = getSetName( oFld.getSym() );

    	if( Z)log( Eng.klSET, "Looking at overloaded method for "+sSetter+" Data="+sData );
    	Method[] oMs = oCls.getMethods();
    	int iMax = oMs.length;
    	for( int i = 0; i < iMax; i++ )
    	{
    		Method oM = oMs[i];
    		if( oM.getName().equals( sSetter ) )
    		{
    			Class[] oClsList = oM.getParameterTypes();

    			if( oClsList.length == 1 )
    			{
    				if(Z)log( Eng.klSET, "Inspecting-1 "+oClsList[0].getName() );

					Class oParmCls = oClsList[0];
					
					// plain String setters are not overloads
					if( oParmCls.getName().equals( String.class.getName() ) )
					  continue;
					
					// see if this type is known to parse from String
					Constructor oCons = null;
					// getConstructor throws when no public (String) constructor exists, which
					// skips that method.
					try {
						oCons = oParmCls.getConstructor( String.class );
					} catch( Exception E ) {
						continue;
					}
					String sFixedData = sData;
					// Converts both kinds of separator to the platform's own: on Windows "a/b"
					// becomes "a\b", elsewhere "a\b" becomes "a/b".
					if( oParmCls.getName().equals( File.class.getName() ) ) {
						if( File.separatorChar == '\\' ) {
							sFixedData = sData.replace( '/', File.separatorChar );
						}
						else {
							sFixedData = sData.replace( '\\', File.separatorChar );
						}
							
					}						
					// A constructor that rejects the text (Integer with "x") throws
					// InvocationTargetException from here, outside the try, so it leaves setField
					// instead of skipping the method.
					Object oData = oCons.newInstance( sFixedData );

                    try
                    {
	    				if( Z )log( Eng.klSET, "Overloaded set "+sSetter+" via "+sFixedData+" "+oData.getClass().getName()+" "+oParmCls.getName()+" "+oBld.getClass().getName()+" "+oM.getDeclaringClass().getName() );
                        oM.invoke( oBld, oData );
					} catch( InvocationTargetException oIE )
					{
    						log( 0, "TROUBLE:"+oIE );
    						Throwable e = oIE.getTargetException();
    						e.printStackTrace();
    				}
	    			// Returns true even when the setter threw, since that exception was only
	    			// logged and printed.
	    			return( true );
	    		}
    		}
    	}
    	return( false );
    }

    /**
     * Matches a two-argument setter whose first parameter accepts a String and whose second
     * accepts the class of the first pair's value. It then calls that setter once for every
     * non-null pair. Only the first value's type is checked, so a later mismatch surfaces as an
     * exception from invoke.
     */
    private static boolean tryByIteration( Class oCls, Object oBld, Eng.FldLike oFld, Eng.Pair[] oPairs ) throws Exception
    {
       // we can do 0..n elements once we find and match method

       	if( oPairs.length == 0 )
       		return( true );

    	String sSetter = getSetName( oFld.getSym() );

    	if( Z)log( Eng.klSET, "Looking at Pairs method for "+sSetter );
    	Method[] oMs = oCls.getMethods();
    	int iMax = oMs.length;
    	for( int i = 0; i < iMax; i++ )
    	{
    		Method oM = oMs[i];
    		if( oM.getName().equals( sSetter ) )
    		{
    			Class[] oClsList = oM.getParameterTypes();

				// peek at first obj to match the setter's value type
				Eng.Pair oPair = oPairs[0];
				// A null first pair ends the search with true once any method of that name is
				// seen, whatever its arity.
				if( oPair == null )
					return( true );
				Object oVal = oPair.getObject();

				if( oClsList.length == 2 )
    			{
    				if(Z)log( Eng.klSET, "Inspecting-2 "+oClsList[0].getName() );
    				if( oClsList[0].isAssignableFrom( String.class ) )  // key must accept a String
    				if( oClsList[1].isAssignableFrom( oVal.getClass() ) )
    				{
    					if( Z)log( Eng.klSET, "Setting "+oFld.getSym()+" via method "+sSetter );

                        try {

                        	int jMax = oPairs.length;

        				    for( int j = 0; j < jMax; j++ )
        				    {
        						oPair = oPairs[j];
        						if( oPair != null )
        						{
	        				        String sKey = oPair.getKey();
	        				        Object oObj = oPair.getObject();
	
	       				            // The catch sits outside the loop, so a setter that throws on
	       				            // one pair stops the remaining pairs.
	       				            oM.invoke( oBld, sKey, oObj );
        						}	
	        				}
    					} catch( InvocationTargetException oIE )
    					{
    						log( 0, "TROUBLE:"+oIE );
    						Throwable e = oIE.getTargetException();
    						e.printStackTrace();
    					}
    					return( true );
    				}
    			}
    		}
    	}

		return( false );
    }


    /**
     * Adder style: a one-argument setter that accepts the first element's class is called once per
     * element. Example: [a, b] with setItem(A) calls setItem(a), then setItem(b).
     */
    private static boolean tryByIteration( Class oCls, Object oBld, Eng.FldLike oFld, ArrayList oLst ) throws Exception
    {
       // we can do 0..n elements once we find and match method

       	if( oLst.size() == 0 )
       		return( true );

    	String sSetter = getSetName( oFld.getSym() );
    	if( Z)log( Eng.klSET, "Looking at ArrayList method for "+sSetter );
    	Method[] oMs = oCls.getMethods();
    	int iMax = oMs.length;
    	for( int i = 0; i < iMax; i++ )
    	{
    		Method oM = oMs[i];
    		if( oM.getName().equals( sSetter ) )
    		{
    			Class[] oClsList = oM.getParameterTypes();

				// peek at first obj to match the setter's parameter type
    			Object oVal = oLst.get(0);
        		// Throws only when a method of that name exists, since this check runs inside the
        		// name match.
        		if( oVal == null )
        			throw e( "Cannot set field, null in list" );  // because we dispatch off first obj!

				if( oClsList.length == 1 )
    			{
    				if(Z)log( Eng.klSET, "Inspecting-3 "+oClsList[0].getName() );
    				if( oClsList[0].isAssignableFrom( oVal.getClass() ) )
    				{
    					if( Z)log( Eng.klSET, "Setting "+oFld.getSym()+" via method "+sSetter );
                        try {

                        	int jMax = oLst.size();

        				    // A setter exception ends the whole loop, so elements after the
        				    // failing one are not passed.
        				    for( int j = 0; j < jMax; j++ )
        				    {
	        				        Object oObj = oLst.get(j);

	       				            oM.invoke( oBld, oObj );
	        				}
    					} catch( InvocationTargetException oIE )
    					{
    						log( 0, "TROUBLE:"+oIE );
    						Throwable e = oIE.getTargetException();
    						e.printStackTrace();
    					}
    					return( true );
    				}
    			}
    		}
    	}

		return( false );
    }


    /**
     * Calls the first one-argument setter of that name, passing false for boolean, 0 for int and
     * null otherwise. For other primitive parameters, invoke with null throws
     * IllegalArgumentException.
     */
    private static boolean tryByMethod( Class oCls, Object oBld, Eng.FldLike oFld ) throws Exception
    {
    	// iterate all methods till find best named
    	String sSetter = getSetName( oFld.getSym() );

    	if( Z)log( Eng.klSET,"Looking at method for "+sSetter+" src=NULL"+" BldClass="+oCls.getName() );
    	Method[] oMs = oCls.getMethods();
    	int iMax = oMs.length;
    	for( int i = 0; i < iMax; i++ )
    	{
    		Method oM = oMs[i];
    		if( oM.getName().equals( sSetter ) )
    		{
    			Class[] oClsList = oM.getParameterTypes();
    			if( oClsList.length == 1 )
    			{
    				Class oFldCls = oClsList[0];
    				if( Z)log( Eng.klSET,"Inspecting-4 "+oFldCls.getName() );
    				if(Z)log( Eng.klSET, "Setting "+oFld.getSym()+" via method "+sSetter );

                                    Object oSrcData = null;
                                    // primitives cannot take NULL, pass their default instead
                                    if( oFldCls == boolean.class )  // primitive boolean test
                                    {
                                    	oSrcData = new Boolean( false );
                                    }
                                    else if( oFldCls == int.class )  // primitive int test
                                    {
                                    	oSrcData = new Integer( 0 );
                                    }

    				try {
        				    oM.invoke( oBld, oSrcData );
    				} catch( InvocationTargetException oIE )
    				{
    					log( 0, "TROUBLE:"+oIE );
    					Throwable e = oIE.getTargetException();
    					e.printStackTrace();
    				}

	    			return( true );
    			}
    		}
    	}
        return( false );
    }

    /**
     * Picks the first one-argument setter whose parameter accepts oData, with boolean and int
     * parameters needing the exact wrapper. Object or CharSequence setters also match a String
     * here.
     */
    private static boolean tryByMethod( Class oCls, Object oBld, Eng.FldLike oFld, Object oData ) throws Exception
    {
    	// iterate all methods till find best named
    	String sSetter = getSetName( oFld.getSym() );

    	if( Z)log( Eng.klSET, "Looking at method for "+sSetter+" DataClass="+oData.getClass().getName()+" BldClass="+oCls.getName() );
    	Method[] oMs = oCls.getMethods();
    	int iMax = oMs.length;
    	for( int i = 0; i < iMax; i++ )
    	{
    		Method oM = oMs[i];
    		if( oM.getName().equals( sSetter ) )
    		{
    			Class[] oClsList = oM.getParameterTypes();
    			if( oClsList.length == 1 )
    			{
    				Class oFldCls = oClsList[0];
    				if( Z)log( Eng.klSET,"Inspecting-5 "+oFldCls.getName() );
                    boolean bOK = false;
                    // primitives only match their exact wrapper class
                    if( oFldCls == boolean.class )  // primitive boolean test
                    {
                       Class oXCls = oData.getClass();
                       if( oXCls == Boolean.class )
                          bOK = true;
                    }
                    else if( oFldCls == int.class )  // primitive int test
                    {
                      Class oXCls = oData.getClass();
                      if( oXCls == Integer.class )
                          bOK = true;
                    }
                    else if( oFldCls.isAssignableFrom( oData.getClass()) )
                    	bOK = true;

                    if( bOK )
                    {
        				if(Z)log( Eng.klSET, "Setting "+oFld.getSym()+" via method "+sSetter );

        				try {
            				    oM.invoke( oBld, oData );
        				} catch( InvocationTargetException oIE )
        				{
        					log( 0, "TROUBLE:"+oIE );
        					Throwable e = oIE.getTargetException();
        					e.printStackTrace();
        				}

    	    			return( true );
                    }
    			}
    		}
    	}
        return( false );
    }



    /**
     * Uses the component type of the last single-array-parameter setter found and copies the list
     * into a new array of that type. It then offers that array to a public field named by the
     * symbol, then to a setter. Example: with setTags(String[]) and ["a","b"], a String[2] is
     * built and passed. An element that does not fit the component type throws ArrayStoreException
     * during the copy.
     */
    private static boolean tryAsArray( Class oCls, Object oBld, Eng.FldLike oFld, ArrayList oLst ) throws Exception
    {

       	// Empty list counts as done without building an array.
       	if( oLst.size() == 0 )
       		return( true );

       // find a setX(X[]) method, copy the list into an X[]
       // then try field and method with the array data

    	String sSetter = getSetName( oFld.getSym() );
    	Method[] oMs = oCls.getMethods();

    	// with multiple matches the last one wins
    	Class oLstCls = null;
    	int iMax = oMs.length;
    	for( int i = 0; i < iMax; i++ )
    	{
    		Method oM = oMs[i];
    		if( oM.getName().equals( sSetter ) )
    		{
    			Class[] oClsList = oM.getParameterTypes();
    			if( oClsList.length == 1 )
   				{
   					if( oClsList[0].isArray() )
   					{
   						oLstCls = oClsList[0].getComponentType();   // ARRAY COMP
   					}
   				}
   			}
        }

        if( oLstCls == null )
            return( false );

       	Object oArray = Array.newInstance( oLstCls,  oLst.size() );

       	iMax = ((Object[])oArray).length;
       	for( int i = 0; i < iMax; i++ )
       	{
       		((Object[])oArray)[i] = oLst.get(i);
       	}

		if(Z)log( Eng.klSET, "Built Array for "+sSetter+" "+oLstCls.getName()+" "+oLst.size() );

        if( tryByField( oCls, oBld, oFld, oArray ) )
        	return( true );

        return( tryByMethod( oCls, oBld, oFld, oArray ) );  // Tests element/Cls

    }

    /**
     * Unlike tryAsArray, every element is checked against the component type before the array is
     * built; on a mismatch it moves to the next overload. Exceptions from the setter are not
     * caught here.
     */
    private static boolean tryByArrayMethod( Class oCls, Object oBld, Eng.FldLike oFld, ArrayList oLst ) throws Exception
    {
    	String sSetter = getSetName( oFld.getSym() );

    	if( Z)log( Eng.klSET, "Looking at array method for "+sSetter );
    	Method[] oMs = oCls.getMethods();
    	int iMax = oMs.length;
    	for( int i = 0; i < iMax; i++ )
    	{
    		Method oM = oMs[i];

    		if( oM.getName().equals( sSetter ) )
    		{
    			Class[] oClsList = oM.getParameterTypes();
    			if( oClsList.length == 1 )
   				{
   					if( oClsList[0].isArray() )
   					{
   						if( Z)log( Eng.klSET, "Inspecting array "+oClsList[0].getName() );

   						boolean bOK = true;

   						int jMax = oLst.size();
   						for( int j = 0; j < jMax; j++ )
   						{
   							Object o = oLst.get(j);

   							if( !oClsList[0].getComponentType().isAssignableFrom( o.getClass() ) )
   							{
   								bOK = false;
   								break;
   							}
   						}

   						if( !bOK )
   							continue;

       	        	Object oArray = Array.newInstance( oClsList[0].getComponentType(),  oLst.size() );

			    		if(Z)log( Eng.klSET, "Using array "+oArray.getClass() );

               	 	// The array passed in is exactly the list's size, so toArray fills and returns
               	 	// that same array.
               	 	Object oXs = oLst.toArray( (Object[]) oArray );

       	        	if(Z)log( Eng.klSET, "Setting "+oFld.getSym()+" via array method "+sSetter );
			    		oM.invoke( oBld, oXs );
		    			return( true );
					}
				}
    		}
    	}
        return( false );
    }


    /**
     * These only build the exception; callers throw it.
     */
    public static Exception e( String sE )
    {
        return( new Exception( sE ) );
    }
    /**
     * Appends the verb's line and its toString to help locate the failing input.
     */
    public static Exception e( Eng.Verb oV, String sE )
    {
        return( new Exception( sE+" VERB:line="+oV.nLine+" toString="+oV ) );
    }

        /**
         * Filled on the first findEnvVbl call and reused afterwards, so changes to the environment
         * after that are not seen.
         */
        private static HashMap oEnv = null;
        public static String findEnvVbl( String sKey ) throws Exception
        {
                if( oEnv == null )
                        oEnv = generateEnvContext();

                String s = (String) oEnv.get( sKey );

                // A missing key becomes a visible marker: an unset "HOME" yields "?HOME?".
                if( s == null )
                        s = "?"+sKey+"?";
                return( s );
        }

        /*
        function:  generate Env Vbls
        */

        private static HashMap generateEnvContext( ) throws Exception {
                Process p = null;
                HashMap envVars = new HashMap();
                Runtime r = Runtime.getRuntime();

           // detect OS

                String sOs = System.getProperty("os.name").toLowerCase();

                // "windows 9" is tested first for command.com. Any name containing "nt" or
                // "windows" then gets cmd.exe, and all other systems run env.
                if(sOs.indexOf("windows 9") > -1) {
                        p = r.exec( "command.com /c set" );
                } else if( (sOs.indexOf("nt") > -1)
                      || (sOs.indexOf("windows") > -1) ) {
                        p = r.exec( "cmd.exe /c set" );
                } else {
                        p = r.exec( "env" );   // UNIX, Linux, MacOS
                }

                BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream()));
                String line;

                while( (line = br.readLine()) != null) {

                  final String DELIM = "=";
                  // Splits at the first "=", so "PATH=/a=b" gives key "PATH" and value "/a=b". A
                  // repeated key keeps its last value.
                  int idx = line.indexOf( DELIM );
                  if( idx < 0 )  // continuation of a multi-line value
                          continue;
                  final String key = line.substring( 0, idx );
                  final String value = line.substring( (idx + 1) );

                  envVars.put( key, value );
                }
                // Output is read to the end before waiting, so a full output pipe cannot leave the
                // child process blocked.
                p.waitFor();
                p.destroy();
                return( envVars );
        }

		/**
		 * Reads the system property on each call, with no caching, and uses the same "?key?"
		 * marker when the property is absent.
		 */
		public static String findPropVbl( String sKey ) throws Exception
		{
			String s = System.getProperty( sKey );
			if( s == null ) 
				s = "?"+sKey+"?";
			return( s );
		}
}
