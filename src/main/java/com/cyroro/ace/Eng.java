/*
 * Turns parsed script statements into a tree of verb objects and runs that tree to build Java
 * objects. Factory methods take parser Tokens and create verbs, and a Block nests each verb into a
 * stack of open lists as it is inserted. Validation binds each named root object to a Java class
 * through the Map entries. At build time Obj.build creates the bound class by reflection, runs the
 * root-level set, log and conditional verbs once, then executes the object's own verbs, which
 * assign fields through Gen.setField. All run-time state travels in one HashMap token table:
 * script variables, the Build under "ace.build.obj", the current name under "ace:*", parameters,
 * parent and reuse caches.
 */
package com.cyroro.ace;

import com.cyroro.ace.apar.AceParseConstants;
import com.cyroro.ace.apar.Token;
import com.cyroro.ace.util.AU;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state, helpers and nested classes; Z and nLogMask are global, so one
 * setLogMask call changes logging for every Block.
 */
public class Eng {
	/**
	 * Cheap guard tested before building debug strings; it is true exactly when setLogMask left a
	 * nonzero mask, and is copied into Gen.Z.
	 */
	public static boolean Z=false;
	/**
	 * Bitwise OR of the kl flags chosen by setLogMask; log prints a message when its type shares
	 * any bit with it.
	 */
	public static int nLogMask=0;
	/**
	 * Verb type codes kept in Verb.nType; Block.insert, VerbList.insert and each exec loop switch
	 * on them to decide nesting and which verbs run.
	 */
	public static final int ktRoot=1;
	public static final int ktLog=2;
	public static final int ktMap=3;
	public static final int ktSet=4;
	public static final int ktObj=5;
	public static final int ktObjRef=6;
	public static final int ktFld=7;
	public static final int ktFldList=8;
	public static final int ktIF=9;
	public static final int ktELSE=10;
	public static final int ktENDIF=11;
	public static final int ktEnd=12;
	/*
	 * TokStr part prefixes:
	 * 0=literal text
	 * 1=token variable
	 * 2=environment variable
	 * 3=ace variable
	 * 4=property variable
	 */
	public static final char krString='0';
	public static final char krTokVbl='1';
	public static final char krEnvVbl='2';
	public static final char krAceVbl='3';
	public static final char krPrpVbl='4';
	/**
	 * Value kinds for a Str, read by Fld.exec to pick the conversion: kfString as is, kfInteger
	 * through Integer.parseInt, kfBoolean true only for "true", kfVariant decided at run time by
	 * makeVariant.
	 */
	public static final int kfString=1;
	public static final int kfInteger=2;
	public static final int kfBoolean=3;
	public static final int kfVariant=4;
	public static final int kpText=1;
	public static final int kpTok=2;
	/**
	 * Obj kinds: koObjPrime is the named "[Sym.Name" form with parameter names, koObjAnon the
	 * nameless "[Sym]" form used inside lists and fields.
	 */
	public static final int koObjPrime=1;
	public static final int koObjAnon=2;
	/**
	 * Categories are distinct bits so several can share one mask or one message type, as the Fld
	 * constructor logs under klSET|klGEN.
	 */
	public static final int klSTK=1;
	public static final int klSET=2;
	public static final int klCLS=4;
	public static final int klGEN=8;
	public static final int klVAL=16;
	public static final int klIFS=32;
	public static final int klSYM=64;
	public static final int klLOG=128;
	public static final int klEXQ=256;
	/**
	 * Shared by Verb, Str and Pair so each can be rendered into log and dump text.
	 */
	public static interface VerbLike {
		public String toString();
	}
	/**
	 * Insertion contract met by VerbList; Block has a matching insert that routes each verb into
	 * its current list.
	 */
	public static interface VerbSeq {
		public void insert(Verb oV) throws Exception;
	}
	/**
	 * Implemented by Fld and FldList, which both carry the symbol of the field they assign and
	 * pass themselves to Gen.setField.
	 */
	public static interface FldLike {
		public String getSym();
	}
	/**
	 * Type 0 always prints; any other type prints when it shares a bit with nLogMask. Example:
	 * mask klGEN (8) and type klSET|klGEN (10) give 10&8=8, so the message prints.
	 */
	public static void log(int nType,String sMsg) {
		boolean bLog=false;
		if (nType==0) bLog=true;
		if ((nLogMask&nType)!=0) bLog=true;
		if (bLog) {
			System.out.println(sMsg);
		}
	}
	/**
	 * Replaces only the first "{this}" (6 is that placeholder's length) with the verb's text and
	 * prefixes "@" plus the verb's script line; output appears only when the EXQ bit is set.
	 */
	public static void logExec(Verb oV,String sMsg) {
		String sRep=""+oV;
		int nIX=sMsg.indexOf("{this}");
		if (nIX>=0) {
			sMsg=sMsg.substring(0,nIX)+sRep+sMsg.substring(nIX+6);
		}
		log(klEXQ,"@"+oV.nLine+" "+sMsg);
	}
	/**
	 * Log mask is a sequence of 4-char entries, each a '+' followed by a
	 * 3-letter keyword matching a kl constant:
	 *   STK SET CLS GEN VAL IFS SYM LOG EXQ
	 */
	public static void setLogMask(String sMask) throws Exception {
		// Starts from zero, so the new mask replaces any earlier one rather than adding to it.
		int nMask=0;
		HashMap oMap=AU.makeKeyMap(Eng.class,"kl");
		// Steps four characters at a time and needs all four present, so a trailing partial entry
		// is ignored. Example: "+SET+gen" gives SET (2) and GEN (8), since the keyword is
		// uppercased before lookup, for a mask of 10.
		for (int nAt=0;nAt+3<sMask.length();nAt+=4) {
			char c=sMask.charAt(nAt);
			Integer oI=(Integer)oMap.get(sMask.substring(nAt+1,nAt+4).toUpperCase());
			// Entries not starting with '+' or naming no kl constant are skipped silently.
			if (c=='+' && oI!=null) {
				nMask|=oI;
			}
		}
		nLogMask=nMask;
		// Keeps the guard flags in step with the mask; Gen holds its own copy.
		Z=nLogMask!=0;
		Gen.Z=Z;
	}
	/**
	 * One parsed script: inserts arrive in script order and are nested under a Root through a
	 * stack of open lists; the block later serves class lookup and root object lookup during
	 * builds.
	 */
	public static class Block {
		/**
		 * Every inserted verb in arrival order, including Map entries that never enter the tree;
		 * getVerbs nulls it once frozen.
		 */
		ArrayList oVerbList=new ArrayList();
		/**
		 * Map entries searched in insertion order; the first loadable match wins.
		 */
		ArrayList oMapList=new ArrayList();
		/**
		 * Script symbol to loaded Class, so each symbol is resolved once per Block.
		 */
		HashMap oMapCache=new HashMap();
		/**
		 * Root object name to Obj, filled only by Root.validate and empty until then.
		 */
		HashMap oObjMap=new HashMap();
		Verb[] oVerbs=null;
		/**
		 * Created on the first insert and pushed as the first current list.
		 */
		Root oRoot;
		/**
		 * List that receives the next inserted verb; oStack holds the enclosing lists to return to
		 * when it closes.
		 */
		VerbList oCur;
		VerbList oPrev;
		ArrayList oStack=new ArrayList();
		/**
		 * The type argument is ignored; lookup is by name alone and gives null for unknown names
		 * or before validate.
		 */
		public Obj getRootObj(String sRootObjType,String sRootObj) {
			return (Obj)oObjMap.get(sRootObj);
		}
		/**
		 * Returns a cached class directly, otherwise searches the Map entries; an object symbol of
		 * "*" always ends in an exception.
		 */
		Class getJavaObjClass(Obj oObj) throws Exception {
			if (Z) log(klCLS,"ClassLookup:"+oObj+" "+oObj.sSym);
			String sClass=oObj.sSym;
			if (sClass.equals("*")) {
				throw e(oObj,"No longer valid");
			}
			Class oCls=(Class)oMapCache.get(sClass);
			if (oCls!=null) return oCls;
			return searchForClass(oObj,sClass);
		}
		/**
		 * Each successful load is cached under the object symbol, so later objects with that
		 * symbol skip the search.
		 */
		private Class searchForClass(Obj oObj,String sClass) throws Exception {
			int iMax=oMapList.size();
			for (int i=0;i<iMax;i++) {
				Map oM=(Map)oMapList.get(i);
				if (Z) log(klCLS,"Checking class "+oM.sRef+" "+oM.sSym+" "+sClass);
				// An entry applies when its symbol equals the object symbol or is the wildcard
				// "*".
				if (sClass.equals(oM.sSym)||oM.sSym.equals("*")) {
					boolean bGeneric=false;
					String sJavaClass=oM.sRef;
					// A ref ending in "*" swaps the star for the symbol: ref "com.x.*" with symbol
					// "Foo" loads "com.x.Foo".
					if (oM.sRef.endsWith("*")) {
						bGeneric=true;
						sJavaClass=sJavaClass.substring(0,sJavaClass.length()-1)+sClass;
					}
					// A ref ending in "$" has the symbol appended, naming a nested class:
					// "com.x.Outer$" with "Foo" loads "com.x.Outer$Foo".
					if (oM.sRef.endsWith("$")) {
						bGeneric=true;
						sJavaClass=sJavaClass+sClass;
					}
					try {
						if (Z) log(klCLS,"Attempt load of "+sJavaClass);
						Class oCls=Class.forName(sJavaClass);
						oMapCache.put(sClass,oCls);
						return oCls;
					} catch (Exception e) {
						// A failed pattern load falls through to the next entry; a failed exact
						// ref is a hard error.
						if (!bGeneric) {
							throw e(oObj,"Unable to load "+sJavaClass+" for obj");
						}
					}
				}
			}
			// Reached when no entry matched or every pattern candidate failed to load.
			throw e(oObj,"Unable to map "+sClass+" to Java class in [object]");
		}
		/**
		 * The old current list goes on the stack (nothing for the Root push, as there is none
		 * yet), and the new list is marked as needing termination so popNeeded and popCurObj will
		 * close it.
		 */
		public void pushCur(VerbList oNewCur) throws Exception {
			if (Z) log(klSTK,"pushCur new="+oNewCur+" cur="+oCur);
			if (oCur!=null) oStack.add(oCur);
			oPrev=oCur;
			oCur=oNewCur;
			oCur.setNeedTerm(true);
		}
		/**
		 * True only when an enclosing list exists and the current list is an open Obj; objects
		 * have no closing verb, so the next Obj or End closes the previous one.
		 */
		private boolean popNeeded() throws Exception {
			if (oStack.size()<1) return false;
			if (oCur.getType()!=ktObj) return false;
			return oCur.needTerm();
		}
		/**
		 * Closes a field list: an Obj still open directly inside it is closed first, then the
		 * current list must be the FldList itself, else the nesting is mismatched; validate raises
		 * on any $if left open inside it.
		 */
		public void popCurList() throws Exception {
			if (oCur.nType==ktObj) popCurObj();
			if (oCur.nType!=ktFldList) {
				throw e(oCur,"Mismatched Stack Pop. Expect FldList.");
			}
			oCur.validate();
			VerbList oPrevCur=oCur;
			oCur=(VerbList)oStack.remove(oStack.size()-1);
			if (Z) log(klSTK,"FldList Popped from "+oPrevCur+" to "+oCur);
		}
		/**
		 * Returns without popping when the object is no longer marked as needing termination.
		 */
		public void popCurObj() throws Exception {
			if (oCur.nType!=ktObj) {
				throw e(oCur,"Mismatched Stack Pop. Expect Obj");
			}
			if (!oCur.needTerm()) return;
			oCur.validate();
			VerbList oPrevCur=oCur;
			oCur=(VerbList)oStack.remove(oStack.size()-1);
			if (Z) log(klSTK,"Obj Popped from "+oPrevCur+" to "+oCur);
		}
		/**
		 * Example: inserting Obj A, Fld x, Obj B, End puts A into Root and makes it current, x
		 * goes into A, B closes A and goes into Root, and End closes B and goes into Root.
		 */
		public void insert(Verb oV) throws Exception {
			// Every inserted verb gets its block here; a Fld's ObjRef or Obj is never inserted
			// itself, which is why Fld links them at exec time.
			oV.setBlk(this);
			oVerbList.add(oV);
			oVerbs=null;
			// The first verb of any type creates the Root at that verb's line.
			if (oRoot==null) {
				oRoot=new Root(oV.nLine,this);
				pushCur(oRoot);
			}
			switch (oV.nType) {
				// Map entries go only to the lookup list and never into the verb tree, so no exec
				// loop sees them.
				case ktMap:
					oMapList.add(oV);
					break;
				case ktObj:
					if (popNeeded()) popCurObj();
					oCur.insert(oV);
					pushCur((Obj)oV);
					break;
				case ktFld:
					oCur.insert(oV);
					Fld oFld=(Fld)oV;
					// The Fld goes into the current list but its Obj does not; the Obj is marked
					// for-field and becomes current, so following field verbs fill it until the
					// next Obj or End closes it.
					if ((oFld.oObj!=null)&&(oFld.oObj instanceof Obj)) {
						Obj oObj=(Obj)oFld.oObj;
						oObj.setForFld();
						pushCur(oObj);
					}
					break;
				// A field list stays current until popCurList closes it.
				case ktFldList:
					oCur.insert(oV);
					FldList oFL=(FldList)oV;
					pushCur(oFL);
					break;
				case ktEnd:
					if (popNeeded()) popCurObj();
					oCur.insert(oV);
					break;
				default:
					oCur.insert(oV);
					break;
			}
		}
		/**
		 * Must follow the last insert and precede any build, since it binds root classes and fills
		 * the name map.
		 */
		public void validate() throws Exception {
			oRoot.validate();
		}
		/**
		 * Debug listing: Map entries, a blank line, then the verb tree indented two spaces per
		 * level, each nested list headed by its Java class name plus, for objects, the bound class
		 * name.
		 */
		public String[] dump() {
			ArrayList oLst=new ArrayList();
			oLst.add("****** Object Mapping ******");
			Map[] oMaps=(Map[])oMapList.toArray(new Map[oMapList.size()]);
			int iMax=oMaps.length;
			for (int i=0;i<iMax;i++) {
				oLst.add(""+oMaps[i]);
			}
			oLst.add("");
			dumpList(oLst,oRoot,"****** Verb Stack ******","");
			String[] oXs=(String[])oLst.toArray(new String[oLst.size()]);
			return oXs;
		}
		/**
		 * Calls getVerbs on every list, which freezes them, so it suits only a finished Block.
		 */
		private void dumpList(ArrayList oLst,VerbList oVL,String sTitle,String sLeft) {
			oLst.add(sLeft+sTitle);
			Verb[] oVerbs=oVL.getVerbs();
			int iMax=oVerbs.length;
			for (int i=0;i<iMax;i++) {
				Verb oV=oVerbs[i];
				oLst.add(sLeft+i+":"+oV);
				if (oV instanceof VerbList) {
					String sCls="";
					if (oV instanceof Obj) {
						Obj oObj=(Obj)oV;
						if (oObj.oCls!=null) {
							sCls=oObj.oCls.getName();
						}
					}
					dumpList(oLst,(VerbList)oV,"====="+oV.getClass().getName()+sCls,sLeft+"  ");
				}
			}
		}
		/**
		 * Converts once and drops the list; later inserts and getVerbsDyn need the list, so both
		 * must happen before the first call.
		 */
		public Verb[] getVerbs() {
			if (oVerbs==null) {
				oVerbs=(Verb[])oVerbList.toArray(new Verb[oVerbList.size()]);
				oVerbList=null;
			}
			return oVerbs;
		}
		/**
		 * Builds a fresh array on each call without freezing.
		 */
		public Verb[] getVerbsDyn() {
			Verb[] oVerbs=(Verb[])oVerbList.toArray(new Verb[oVerbList.size()]);
			return oVerbs;
		}
	}
	public static class Obj extends VerbList {
		/**
		 * Script symbol resolved to a Java class through the Map entries.
		 */
		String sSym;
		/**
		 * Object name of the named form: the key in the root object map and the value of "ace:*"
		 * while it builds; null for anonymous objects.
		 */
		String sValue;
		/**
		 * Declared parameter names, matched by position to an ObjRef's arguments; null for
		 * anonymous objects.
		 */
		String[] sParms;
		Class oCls;
		int nKind;
		/**
		 * Set by setJavaClass from the Gen marker interfaces the bound class implements.
		 */
		boolean bFacade;
		boolean bCoOp;
		boolean bReuse;
		/**
		 * Marks the object owned by a Fld so Obj.exec does not run it as a plain child.
		 */
		boolean bForFld;
		/**
		 * Example: named "[Widget.main" gives sSym "Widget" and sValue "main"; anonymous
		 * "[Widget]" gives sSym "Widget". For the named form oLst must hold the parameter names as
		 * Strings; the anonymous form ignores it.
		 */
		public Obj(int nLine,int nKind,String sStr,ArrayList oLst) throws Exception {
			super(nLine);
			nType=ktObj;
			this.nKind=nKind;
			switch (nKind) {
				case koObjPrime:
					oMObj1.reset(sStr);
					if (!oMObj1.matches()) {
						throw e(this,"Bad Obj Str format "+sStr);
					}
					sSym=oMObj1.group(1);
					sValue=oMObj1.group(2);
					sParms=(String[])oLst.toArray(new String[oLst.size()]);
					break;
				case koObjAnon:
					oMObj2.reset(sStr);
					if (!oMObj2.matches()) {
						throw e(this,"Bad Obj Str format "+sStr);
					}
					sSym=oMObj2.group(1);
					break;
				default:
					throw e(this,"Bad Onj type "+nKind);
			} 
		}
		private boolean isAnon() {
			if (nKind==koObjAnon) return true;
			return false;
		}
		private boolean isForFld() {
			return bForFld;
		}
		private void setForFld() {
			bForFld=true;
		}
		/**
		 * Named objects show symbol, name and ",param" for each parameter; anonymous ones show
		 * only the symbol; both mark FACADE.
		 */
		public String asText() {
			StringBuffer oSB=new StringBuffer();
			if (sParms!=null) {
				int iMax=sParms.length;
				for (int i=0;i<iMax;i++) {
					oSB.append(","+sParms[i]);
				}
			}
			if (nKind==koObjPrime) {
				return "Obj["+sSym+"."+sValue+oSB+(bFacade?" FACADE":"")+"]";
			} else {
				return "Obj["+sSym+(bFacade?" FACADE":"")+"]";
			}
		}
		/**
		 * Each flag is tested on its own against the class's marker interfaces.
		 */
		void setJavaClass(Class oCls) {
			this.oCls=oCls;
			if (Gen.Facade.class.isAssignableFrom(oCls)) {
				bFacade=true;
			}
			if (Gen.CoOp.class.isAssignableFrom(oCls)) {
				bCoOp=true;
			}
			if (Gen.Reuse.class.isAssignableFrom(oCls)) {
				bReuse=true;
			}
		}
		public String getSym() {
			return sSym;
		}
		public String getName() {
			return sValue;
		}
		public Block getBlock() {
			return oBlk;
		}
		/**
		 * Builds one Java object against the shared token table and, on normal return, restores
		 * the caller's "ace:*", "ace.Obj.Parms" and "ace.Obj.Parent" entries, so nested builds see
		 * their own values. Order matters: reference arguments are evaluated before the caller's
		 * parameters are swapped out, the class is bound lazily, a reused object is returned
		 * before any instantiation, and root verbs run once per Build before the object's own
		 * verbs.
		 */
		Object build(Verb oFrom,Gen.Build oB) throws Exception {
			// Removed rather than read, so an anonymous object builds with no "ace:*" and ${ace.*}
			// shows "?ACE.*?" instead of an outer name.
			String sBuildID=(String)oB.oToks.remove("ace:*");
			HashMap oParms=null;
			if (!isAnon()) {
				// ${ace.*} now yields this object's name: makeTokStr turns it into an ace part
				// with key "*", and findAceVbl reads "ace:*".
				oB.oToks.put("ace:*",sValue);
				if (oFrom instanceof ObjRef) {
					ObjRef oOR=(ObjRef)oFrom;
					// Positional mapping: declared ("a","b") with the single argument "x" gives
					// {a=x}; extra arguments are ignored. A dynamic reference carries no
					// arguments, so its map stays empty.
					if (sParms.length>0) {
						oParms=new HashMap();
						int iMax=sParms.length;
						for (int i=0;i<iMax;i++) {
							if (i>=oOR.oParms.length) break;
							// Evaluated while the caller's parameter map is still installed, so
							// arguments can use the caller's parameters.
							String sVal=oOR.oParms[i].eval(oB.oToks);
							if (Z) log(klGEN,"Insert Parm "+i+" "+sParms[i]+"="+sVal);
							oParms.put(sParms[i],sVal);
						}
					}
				}
			}
			// Saved for restoring; when this object has no parameter map, the caller's stays
			// removed and its parameters are hidden during this build.
			HashMap oParmSave=(HashMap)oB.oToks.remove("ace.Obj.Parms");
			if (oParms!=null) {
				oB.oToks.put("ace.Obj.Parms",oParms);
			}
			// Objects bound during validate skip this; others, such as a field's object, are
			// resolved on their first build.
			if (oCls==null) {
				if (Z) log(klGEN,"**Build null Class for "+this+" from "+oFrom+" sSym="+sSym);
				Class oCls=oBlk.getJavaObjClass(this);
				setJavaClass(oCls);
			}
			String sReuseKey=null;
			Object o=null;
			// Reuse applies to named objects only; the cache lives in the token table under symbol
			// and name, so it lasts as long as that table.
			if (!isAnon()&&(bReuse)) {
				sReuseKey="ace.Obj.Reuse."+getSym()+"."+getName();
				o=oB.oToks.get(sReuseKey);
				if (o!=null) {
					// restore the caller's token state before handing back the cached object
					oB.oToks.put("ace:*",sBuildID);
					oB.oToks.remove("ace.Obj.Parms");
					if (oParmSave!=null) oB.oToks.put("ace.Obj.Parms",oParmSave);
					return o;
				}
			}
			// The bound class needs an accessible no-argument constructor.
			o=oCls.newInstance();
			if (Z) log(klGEN,"**Build "+o.getClass().getName()+" for "+this+" from "+oFrom+(sParms!=null?" Parms="+sParms.length:""));
			Gen.Facade oFace=null;
			Gen.CoOp oCoOp=null;
			String sParKey="ace.Obj.Parent";
			// put returns the previous parent, which a co-op object receives and which is restored
			// after the build.
			Object oPar=oB.oToks.put(sParKey,o);
			if (bFacade) {
				oFace=(Gen.Facade)o;
				oFace.init(oB.oToks,this);
			} else {
				if (bCoOp) {
					oCoOp=(Gen.CoOp)o;
					oCoOp.init(oB.oToks,this,oPar);
				}
				// Non-facade objects get their name set into a "Name" field; anonymous ones pass
				// null.
				Gen.setNameField(o,"Name",getName());
			}
			// The first object built with a given Build runs the root-level set, log and
			// conditional verbs first, so script variables exist before any of its fields are
			// evaluated.
			if (!oB.bDidRootExec) {
				oB.bDidRootExec=true;
				oBlk.oRoot.exec(o,oB.oToks);
			}
			exec(o,oB.oToks);
			if (bCoOp) {
				oCoOp.complete(oB.oToks,this);
			}
			oB.oToks.put("ace:*",sBuildID);
			oB.oToks.remove("ace.Obj.Parms");
			oB.oToks.put(sParKey,oPar);
			if (oParmSave!=null) {
				oB.oToks.put("ace.Obj.Parms",oParmSave);
			}
			// The caller and the reuse cache receive the facade's real object, not the facade.
			if (bFacade) o=oFace.getRealObject();
			if (sReuseKey!=null) {
				oB.oToks.put(sReuseKey,o);
			}
			return o;
		}
		/**
		 * Walks the list with getNext so conditionals can jump; objects owned by fields are
		 * skipped here because their Fld builds them.
		 */
		public void exec(Object oBld,HashMap oToks) throws Exception {
			logExec(this,"exec {this}");
			Verb[] oVerbs=getVerbs();
			for (int nVerb=0;nVerb<oVerbs.length;nVerb=oVerbs[nVerb].getNext(nVerb)) {
				Verb oV=oVerbs[nVerb];
				if (oV.getType()==ktObj) {
					Obj oObj=(Obj)oV;
					if (oObj.isForFld()) continue;
				}
				oV.exec(oBld,oToks);
			}
		}
	}
	/**
	 * Stores a script variable: values are evaluated, joined with single spaces and put into the
	 * token table as a String, where findTok and ${name} parts read it. Example: values "a" and
	 * "${b}" with b=2 store "a 2".
	 */
	public static class Set extends Verb {
		String sSym;
		Str[] oStrs;
		/**
		 * The symbol text must be "name =" with nothing after the equals sign, since getFldSym
		 * needs a full match.
		 */
		public Set(int nLine,String sSymStr,Str[] oStrs) throws Exception {
			super(nLine);
			nType=ktSet;
			sSym=Eng.getFldSym(this,sSymStr);
			this.oStrs=oStrs;
		}
		public String asText() {
			return "Set["+sSym+"<=("+oStrs.length+")]";
		}
		public void exec(Object oBld,HashMap oToks) throws Exception {
			StringBuffer oSB=new StringBuffer();
			int iMax=oStrs.length;
			for (int i=0;i<iMax;i++) {
				Str oStr=oStrs[i];
				if (i!=0) oSB.append(' ');
				oSB.append(oStr.eval(oToks));
			}
			oToks.put(sSym,oSB.toString());
			if (Z) log(klSYM,"Setting "+sSym+" "+oSB);
		}
	}
	/**
	 * One rule mapping a script symbol to a Java class name, consulted in order by
	 * Block.searchForClass.
	 */
	public static class Map extends Verb {
		String sSym;
		String sRef;
		boolean bFacade=false;
		public Map(int nLine,String sSym,String sRef,String sFacade) {
			super(nLine);
			nType=ktMap;
			this.sSym=sSym;
			this.sRef=sRef;
			if (sFacade!=null) {
				bFacade=true;
			}
		}
		/**
		 * Parses "sym/ref" with an optional third part "facade", e.g.
		 * "Widget/com.x.Widget/facade"; the text must contain at least one "/" because the ref is
		 * the second part.
		 */
		public Map(int nLine,String sSymRefFacade) {
			super(nLine);
			nType=ktMap;
			String[] sParts=sSymRefFacade.split("/");
			sSym=sParts[0];
			sRef=sParts[1];
			if ((sParts.length>=3)&&("facade".equals(sParts[2]))) {
				bFacade=true;
			}
		}
		public String asText() {
			return "Map["+sSym+","+sRef+(!bFacade?"":",facade")+"]";
		}
	}
	/**
	 * Name and value of one entry in a field list, collected by FldList.exec and handed to
	 * Gen.setField as an array.
	 */
	public static class Pair implements VerbLike {
		String sKey;
		Object oVal;
		public Pair(String sKey,Object oVal) {
			this.sKey=sKey;
			this.oVal=oVal;
		}
		public String getKey() {
			return sKey;
		}
		/**
		 * Casts the value, so it suits only entries holding a String.
		 */
		public String getString() {
			return (String)oVal;
		}
		public Object getObject() {
			return oVal;
		}
		public String toString() {
			return "/Pair."+sKey+"="+oVal+"/";
		}
	}
	/**
	 * Base of every script statement: type code, script line for messages and logs, and owning
	 * block. exec throws unless overridden, so a verb reaching an exec loop must override it.
	 */
	public static abstract class Verb implements VerbLike {
		Block oBlk;
		int nType;
		int nLine;
		boolean bIsList=false;
		ArrayList oVerbList=new ArrayList();
		public int getType() {
			return nType;
		}
		public abstract String asText();
		public String toString() {
			return asText();
		}
		public Verb(int nLine) {
			this.nLine=nLine;
		}
		/**
		 * Private, yet callable from Block since both are nested in Eng.
		 */
		private void setBlk(Block oBlk) {
			this.oBlk=oBlk;
		}
		public boolean isList() {
			return bIsList;
		}
		public void exec(Object oBld,HashMap oToks) throws Exception{
			throw Eng.e(this,"exec not implmented for verb");
		}
		/**
		 * Default sequential step; IF and ELSE override it to jump.
		 */
		public int getNext(int nVerb) throws Exception {
			return nVerb+1;
		}
	}
	/**
	 * Verb that holds further verbs, with a stack of open $if positions used to link each IF to
	 * its ELSE and ENDIF as they arrive.
	 */
	public static abstract class VerbList extends Verb implements VerbSeq {
		ArrayList oVerbList=new ArrayList();
		/**
		 * Indexes in this list of IF verbs still waiting for their ENDIF, innermost last.
		 */
		ArrayList oIFs=new ArrayList();
		Verb[] oVerbs=null;
		/**
		 * Set true by Block.pushCur; Block pops an Obj only while this is true.
		 */
		boolean bNeedTerm=false;
		public VerbList(int nLine) {
			super(nLine);
			bIsList=true;
		}
		public Verb[] getVerbs() {
			if (oVerbs==null) {
				oVerbs=(Verb[])oVerbList.toArray(new Verb[oVerbList.size()]);
				oVerbList=null;
			}
			return oVerbs;
		}
		public Verb[] getVerbsDyn() {
			Verb[] oVerbs=(Verb[])oVerbList.toArray(new Verb[oVerbList.size()]);
			return oVerbs;
		}
		boolean needTerm() {
			return bNeedTerm;
		}
		void setNeedTerm(boolean bFlag) {
			this.bNeedTerm=bFlag;
		}
		void validate() throws Exception {
			if (Z) log(klVAL,"Doing validate on "+this);
			if (oIFs.size()>0) {
				StringBuffer oSB=new StringBuffer();
				int iMax=oIFs.size();
				for (int i=0;i<iMax;i++) {
					int nIF=((Integer)oIFs.get(i)).intValue();
					IF oIF=(IF)oVerbList.get(nIF);
					oSB.append(","+oIF.nLine);
				}
				throw e("There are unterminated $if statements on line(s) "+oSB.substring(1));
			}
		}
		public void insert(Verb oV) throws Exception {
			if (Z) log(klVAL,"Insert "+oV+" into "+this);
			// Index the verb receives in this list, used to link conditionals.
			int nAT=oVerbList==null?0:oVerbList.size();
			// Only these types may be nested; Map, Root and unknown types are refused.
			switch (oV.nType) {
				case ktObj:
				case ktObjRef:
				case ktFld:
				case ktFldList:
				case ktSet:
				case ktIF:
				case ktELSE:
				case ktENDIF:
				case ktEnd:
				case ktLog:
					break;
				default:
					throw e(oV,"Unexpected Verb type="+oV.nType+" class="+oV.getClass().getName());
			}
			oVerbList.add(oV);
			// Example: IF, Set, ELSE, Set, ENDIF at indexes 0 to 4: the IF pushes 0, the ELSE sets
			// the IF's nElse to 3 (the verb after it), and the ENDIF pops 0, sets the IF's nEnd to
			// 4 and, through nElse-1=2, the ELSE's nEnd to 4. Nested IFs pair through the stack,
			// innermost first.
			switch (oV.nType) {
				case ktIF:
					oIFs.add(new Integer(nAT));
					break;
				case ktENDIF:
					// An ELSE or ENDIF with no open IF in the same list is an error, so
					// conditionals cannot span list boundaries.
					if (oIFs.size()==0) throw e(oV,"IF/ELSE/ENDIF stack error");
					int nIF=((Integer)oIFs.remove(oIFs.size()-1)).intValue();
					IF oIF=(IF)oVerbList.get(nIF);
					oIF.nEnd=nAT;
					if (oIF.nElse!=-1) {
						ELSE oELSE=(ELSE)oVerbList.get(oIF.nElse-1);
						oELSE.nEnd=nAT;
					}
					break;
				case ktELSE:
					if (oIFs.size()==0) throw e(oV,"IF/ELSE/ENDIF stack error");
					nIF=((Integer)oIFs.get(oIFs.size()-1)).intValue();
					oIF=(IF)oVerbList.get(nIF);
					oIF.nElse=nAT+1;
					break;
			}
		}
	}
	/**
	 * Top-level list of a Block: validation binds every root object to its class and registers it
	 * by name; execution runs only the non-object verbs, once per Build, from Obj.build.
	 */
	private static class Root extends VerbList {
		/**
		 * Index of the first root object, recorded by validate and shown in the exec log.
		 */
		int nRootExecStop=-1;
		public Root(int nLine,Block oBlk) {
			super(nLine);
			nType=ktRoot;
			this.oBlk=oBlk;
		}
		public String asText() {
			return "Root[]";
		}
		public void validate() throws Exception {
			if (Z) log(klVAL,"Root VALIDATE");
			// Checked before getVerbs freezes the list, since the open-IF report reads the
			// unfrozen list.
			super.validate();
			Verb[] oVs=getVerbs();
			int iMax=oVs.length;
			for (int i=0;i<iMax;i++) {
				Verb oV=oVs[i];
				switch (oV.nType) {
					// Root objects must be named; each is bound now, so an unmappable symbol fails
					// at validation, and a repeated name is refused.
					case ktObj:
						if (nRootExecStop==-1) {
							if (Z) log(klVAL,"RootExecStop set to "+i);
							nRootExecStop=i;
						}
						Obj oObj=(Obj)oV;
						if (oObj.isAnon()) {
							throw e(oV,"Anonymous object not permitted at root level");
						}
						Class oCls=oBlk.getJavaObjClass(oObj);
						oObj.setJavaClass(oCls);
						Object o=oBlk.oObjMap.put(oObj.sValue,oObj);
						if (o!=null) {
							throw e(oV,"Duplicate root object name");
						}
						if (Z) log(klVAL,"Binding "+oObj+" to "+((oCls==null)?"null":oCls.getName())+" key "+oObj.sValue);
						break;
					case ktFldList:
						FldList oFL=(FldList)oV;
						oFL.validate();
						break;
					default:
						break;
				}
			}
		}
		/**
		 * Uses getNext so an IF can skip Set and Log verbs in a false branch at root level.
		 */
		public void exec(Object oBld,HashMap oToks) throws Exception {
			logExec(this,"root exec {this} "+nRootExecStop);
			Verb[] oVerbs=getVerbs();
			for (int nVerb=0;nVerb<oVerbs.length;nVerb=oVerbs[nVerb].getNext(nVerb)) {
				Verb oV=oVerbs[nVerb];
				// only set, log and conditional verbs run at root level
				switch (oV.nType) {
					case ktSet:
					case ktLog:
					case ktIF:
					case ktELSE:
					case ktENDIF:
						oV.exec(oBld,oToks);
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Assigns one field from a parenthesised list whose entries are either objects, built or
	 * referenced, or named scalar fields, never both.
	 */
	public static class FldList extends VerbList implements FldLike{
		String sSym;
		/**
		 * The header must match "name = (", e.g. "items = (" gives "items".
		 */
		public FldList(int nLine,String sSym) throws Exception {
			super(nLine);
			nType=ktFldList;
			oMFld2.reset(sSym);
			if (!oMFld2.matches()) {
				throw e(this,"Bad FldList Str format "+sSym);
			}
			this.sSym=oMFld2.group(1);
		}
		public String asText() {
			return "FldList["+sSym+"]";
		}
		public String getSym() {
			return sSym;
		}
		/**
		 * Objects and references become a list of values and named fields become Pairs; other
		 * verbs such as Set, Log and conditionals run in place, so a Set inside the list affects
		 * later entries.
		 */
		public void exec(Object oBld,HashMap oToks) throws Exception {
			logExec(this,"exec {this}");
			ArrayList oLst=new ArrayList();
			ArrayList oPairs=new ArrayList();
			Verb[] oVerbs=getVerbs();
			for (int nVerb=0;nVerb<oVerbs.length;nVerb=oVerbs[nVerb].getNext(nVerb)) {
				Verb oV=oVerbs[nVerb];
				Object o=null;
				switch (oV.nType) {
					case ktObj:
						// The list is passed as the source, not an ObjRef, so objects built here
						// get no parameter map.
						Gen.Build oB=getBuild(oToks);
						o=((Obj)oV).build(this,oB);
						oLst.add(o);
						break;
					case ktObjRef:
						o=((ObjRef)oV).eval(oToks);
						// A dynamic reference naming several objects returns an array, which is
						// flattened into the list.
						if (o.getClass().isArray()) {
							int iMax=((Object[])o).length;
							for (int i=0;i<iMax;i++) {
								Object oTemp=((Object[])o)[i];
								oLst.add(oTemp);
							}
						} else {
							oLst.add(o);
						}
						break;
					case ktFld:
						Fld oFld=(Fld)oV;
						Pair oPair=new Pair(oFld.sSym,oFld.eval(oToks));
						oPairs.add(oPair);
						break;
					default:
						oV.exec(oBld,oToks);
						break;
				}
			}
			// With both lists empty the last branch runs, so an empty list assigns an empty Pair
			// array.
			if ((oLst.size()!=0)&&(oPairs.size()!=0)) {
				throw e(this,"Mixed format not supported");
			} else if (oLst.size()!=0) {
				Gen.setField(oBld,this,oLst);
			} else {
				Pair[] oXs=(Pair[])oPairs.toArray(new Pair[oPairs.size()]);
				Gen.setField(oBld,this,oXs);
			}
		}
		/**
		 * Only anonymous objects are allowed inside lists; each is bound to its class here, and
		 * nested lists are checked recursively.
		 */
		void validate() throws Exception {
			if (Z) log(klVAL,"VALIDATE "+this);
			super.validate();
			Verb[] oVs=getVerbs();
			int iMax=oVs.length;
			for (int i=0;i<iMax;i++) {
				Verb oV=oVs[i];
				switch (oV.nType) {
					case ktObj:
						Obj oObj=(Obj)oV;
						if (!oObj.isAnon()) {
							throw e(oV,"Only anonymous object permitted at non-root level");
						}
						Class oCls=oBlk.getJavaObjClass(oObj);
						if (oCls!=null) oObj.setJavaClass(oCls);
						break;
					case ktFldList:
						FldList oFL=(FldList)oV;
						oFL.validate();
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Prints evaluated values joined by spaces through logExec, so $log output appears only when
	 * the EXQ bit is in the mask.
	 */
	public static class Log extends Verb {
		Str[] oStrs;
		public Log(int nLine,Str[] oStrs) {
			super(nLine);
			nType=ktLog;
			this.oStrs=oStrs;
		}
		public String asText() {
			StringBuffer oSB=new StringBuffer();
			oSB.append("Log["+oStrs.length);
			int iMax=oStrs.length;
			for (int i=0;i<iMax;i++) {
				oSB.append(""+oStrs[i]);
			}
			oSB.append("]");
			return ""+oSB;
		}
		public void exec(Object oBld,HashMap oToks) throws Exception {
			StringBuffer oSB=new StringBuffer();
			int iMax=oStrs.length;
			for (int i=0;i<iMax;i++) {
				Str oStr=oStrs[i];
				if (i!=0) oSB.append(' ');
				oSB.append(oStr.eval(oToks));
			}
			logExec(this,"$LOG:"+oSB);
		}
	}
	/**
	 * Compares one evaluated value with candidate values and records where execution continues in
	 * nNext, which the following getNext call reads.
	 */
	public static class IF extends Verb {
		Str oSym;
		String sOP;
		Str[] oStrs;
		/**
		 * Index of the verb after the matching ELSE, or -1 when there is none; set by
		 * VerbList.insert.
		 */
		int nElse=-1;
		/**
		 * Index of the matching ENDIF, set by VerbList.insert.
		 */
		int nEnd=-1;
		/**
		 * Result of the last exec: 0 continues with the next verb, a positive value is the index
		 * to jump to, -1 means not yet evaluated.
		 */
		int nNext=-1;
		public IF(int nLine,Str oSym,String sOP,Str[] oStrs) {
			super(nLine);
			nType=ktIF;
			this.oSym=oSym;
			this.sOP=sOP;
			this.oStrs=oStrs;
		}
		public String asText() {
			StringBuffer oSB=new StringBuffer();
			oSB.append("IF[("+nElse+","+nEnd+")"+oSym+" "+sOP);
			int iMax=oStrs.length;
			for (int i=0;i<iMax;i++) {
				oSB.append("|&"+oStrs[i]);
			}
			oSB.append("]");
			return ""+oSB;
		}
		/**
		 * Must follow exec of this IF; every exec loop runs the verb before advancing.
		 */
		public int getNext(int nVerb) throws Exception {
			if (nNext==0) return nVerb+1;
			if (nNext>0) return nNext;
			throw e("Expected nNext to be set");
		}
		public void exec(Object oBld,HashMap oToks) throws Exception {
			boolean bAND=false;
			// "ne" and "nE" need the value to differ from every candidate; any other operator is
			// true when it equals any candidate. An uppercase second letter, as in "nE" and "eQ",
			// ignores case; other operators compare exactly.
			if (sOP.equals("ne")||sOP.equals("nE")) bAND=true;
			boolean bNoCase=false;
			if (sOP.equals("nE")||sOP.equals("eQ")) bNoCase=true;
			String sSym=oSym.eval(oToks);
			if (bNoCase) sSym=sSym.toLowerCase();
			// The starting value decides the case of no candidates: a "ne" test with none is true,
			// an equality test false.
			boolean bTrue=bAND;
			int iMax=oStrs.length;
			// Example: value "A", candidates "a" and "b", operator "eQ": both sides are
			// lowercased, "a" equals, true. Operator "ne" with candidates "x" and "A": "x" differs
			// and the loop goes on, "A" equals, false.
			for (int i=0;i<iMax;i++) {
				String sVal=oStrs[i].eval(oToks);
				if (bNoCase) sVal=sVal.toLowerCase();
				if (sVal.equals(sSym)!=bAND) {
					if (!bAND) {
						if (Z) log(klIFS,"$IF determined true. "+sSym+" "+sVal);
						bTrue=true;
						break;
					}
				} else {
					if (bAND) {
						if (Z) log(klIFS,"$IF determined false. "+sSym+" "+sVal);
						bTrue=false;
						break;
					}
				}
			}
			// False with an ELSE jumps to the verb after it; without one, nEnd+1 jumps past the
			// ENDIF. With IF 0, ELSE 2, ENDIF 4: true continues at 1, false jumps to 3.
			if (bTrue) {
				nNext=0;
			} else {
				nNext=nElse;
				if (nElse==-1) nNext=nEnd+1;
			}
			if (Z) log(klIFS,"$IF evaluated to:"+nNext+" end="+nEnd+" else="+nElse+" "+bTrue);
		}
	}
	/**
	 * Reached only after the true branch ran; getNext then jumps to the ENDIF at nEnd, which does
	 * nothing, so the else branch is skipped.
	 */
	public static class ELSE extends Verb {
		int nEnd;
		public ELSE(int nLine) {
			super(nLine);
			nType=ktELSE;
			nEnd=-1;
		}
		public String asText() {
			return "ELSE["+nEnd+"]";
		}
		public void exec(Object oBld,HashMap oToks) throws Exception {
		}
		public int getNext(int nVerb) throws Exception {
			return nEnd;
		}
	}
	/**
	 * Marks where its IF's branches end; exec does nothing.
	 */
	public static class ENDIF extends Verb {
		public ENDIF(int nLine) {
			super(nLine);
			nType=ktENDIF;
		}
		public String asText() {
			return "ENDIF[]";
		}
		public void exec(Object oBld,HashMap oToks) throws Exception {
		}
	}
	/**
	 * Block.insert closes any open object before adding this verb; exec does nothing.
	 */
	public static class End extends Verb {
		public End(int nLine) {
			super(nLine);
			nType=ktEnd;
		}
		public String asText() {
			return "End.Of.Verbs";
		}
		public void exec(Object oBld,HashMap oToks) throws Exception {
		}
	}
	/**
	 * Matchers used by the Obj constructor: the named form "[Sym.Name" has no closing bracket, the
	 * anonymous form is "[Sym]".
	 */
	static Matcher oMObj1=Pattern.compile("\\[[\\s]*([\\w]*)[\\s]*\\.[\\s]*([\\w]*)[\\s]*").matcher("");
	static Matcher oMObj2=Pattern.compile("\\[[\\s]*([\\w]*)[\\s]*\\]").matcher("");
	/**
	 * Reference to a root object by name, built anew or fetched from the reuse cache each time it
	 * is evaluated: written directly as "[.Name" with positional arguments, or dynamically as
	 * "${obj.key}", where the token named key holds one name or a comma-separated list.
	 */
	public static class ObjRef extends Verb {
		String sRef;
		boolean bDyn=false;
		Str[] oParms;
		public ObjRef(int nLine,String sRefStr,ArrayList oLst) throws Exception {
			super(nLine);
			nType=ktObjRef;
			oMRef1.reset(sRefStr);
			if (!oMRef1.matches()) {
				throw e(this,"Bad ObjRef Str format "+sRefStr);
			}
			sRef=oMRef1.group(1);
			// oLst must hold Str values, one per argument.
			oParms=(Str[])oLst.toArray(new Str[oLst.size()]);
		}
		public ObjRef(int nLine,String sRefStr) throws Exception {
			super(nLine);
			nType=ktObjRef;
			bDyn=true;
			oMRef2.reset(sRefStr);
			if (!oMRef2.matches()) {
				throw e(this,"Bad ObjDynRef Str format "+sRefStr);
			}
			sRef=oMRef2.group(1);
			// Dynamic references take no arguments.
			oParms=new Str[0];
		}
		public String asText() {
			StringBuffer oSB=new StringBuffer();
			if (oParms!=null) {
				int iMax=oParms.length;
				for (int i=0;i<iMax;i++) {
					oSB.append(" "+i+"="+oParms[i]);
				}
			}
			return "ObjRef["+(bDyn?"DYN.":"")+sRef+oSB+"]";
		}
		/**
		 * Needs the Build under "ace.build.obj" and a linked block; a Fld links its reference just
		 * before calling this.
		 */
		Object eval(HashMap oToks) throws Exception {
			Gen.Build oB=getBuild(oToks);
			if (oBlk==null) throw e(this,"Not linked to Blk");
			String sRefStr=sRef;
			if (bDyn) {
				if (sRefStr==null) {
					throw e(this,"DynObjRef name "+sRef+" not defined in token table");
				}
				// A missing token gives "?key?", which names no object and ends in the locate
				// error below. Example: key "targets" holding "a, b" splits into "a" and "b",
				// builds both and returns a two-element array; names not found and objects built
				// as null are left out.
				sRefStr=(findTok(sRefStr,oToks)).trim();
				String[] sParts=sRefStr.split(",");
				if (sParts.length>1) {
					ArrayList oLst=new ArrayList();
					int iMax=sParts.length;
					for (int i=0;i<iMax;i++) {
						Obj oObj=oBlk.getRootObj(null,sParts[i].trim());
						if (oObj!=null) {
							Object o=oObj.build(this,oB);
							if (o!=null) {
								oLst.add(o);
							}
						}
					}
					Object[] oXs=oLst.toArray(new Object[oLst.size()]);
					return oXs;
				}
			}
			// A single name must resolve, else an exception; the Block's name map is filled by
			// validate, so references work only after it.
			Obj oObj=oBlk.getRootObj(null,sRefStr);
			if (oObj==null) throw e(this,"Cannot locate referenced object");
			Object o=oObj.build(this,oB);
			return o;
		}
	}
	/**
	 * Patterns: "[.Name" for a direct reference, "${obj.key}" for a dynamic one, "name =" for a
	 * field header, "name = (" for a field list and "name = [Type]" for a field holding an
	 * anonymous object.
	 */
	static Matcher oMRef1=Pattern.compile("\\[[\\s]*\\.[\\s]*([\\w]*)[\\s]*").matcher("");
	static Matcher oMRef2=Pattern.compile("\\$\\{obj\\.([\\w]+)\\}").matcher("");
	static Matcher oMFld1=Pattern.compile("[\\s]*([\\w]*)[\\s]*=").matcher("");
	static Matcher oMFld2=Pattern.compile("[\\s]*([\\w]*)[\\s]*=[\\s]*\\(").matcher("");
	static Matcher oMFld3=Pattern.compile("[\\s]*([\\w]*)[\\s]*=[\\s]*\\[[\\s]*([\\w]*)[\\s]*\\]").matcher("");
	/**
	 * Needs a full match, so "count =" gives "count" while text after the equals sign is refused.
	 */
	public static String getFldSym(Verb oV,String sSymStr) throws Exception {
		oMFld1.reset(sSymStr);
		if (!oMFld1.matches()) {
			throw e(oV,"Bad Fld Str format "+sSymStr);
		}
		return oMFld1.group(1);
	}
	/**
	 * Assigns one field of the object being built from a scalar value, a nested object or a
	 * reference to a root object; eval returns the same value for use inside a field list.
	 */
	public static class Fld extends Verb implements FldLike {
		String sSym;
		Str oStr;
		Obj oObj;
		ObjRef oObjRef;
		public Fld(int nLine,String sSymStr,int nKind,Str oStr) throws Exception {
			super(nLine);
			nType=ktFld;
			sSym=getFldSym(this,sSymStr);
			this.oStr=oStr;
			// Characters that are exactly one ${token} become a variant: the Str keeps the raw
			// part text, e.g. "1port" for ${port}, and makeVariant picks the type at exec time.
			// The switch below writes the kind onto the oStr argument, so the variant kind set
			// here stays.
			if (oStr instanceof TokStr) {
				TokStr oTS=(TokStr)oStr;
				if ((oTS.sStrs.length==1)
					&&(oTS.sStrs[0].charAt(0)==krTokVbl)
					&&(nKind==AceParseConstants.tCHARS)) {
					if (Z) log(klSET|klGEN,"fld src "+sSymStr+" kind="+nKind+" "+oStr+" "+oStr.getClass().getName());
					this.oStr=new Str(oTS.toRaw());
					this.oStr.nKind=kfVariant;
				}
			}
			// Null and any other kind have no conversion and are refused.
			switch (nKind) {
				case AceParseConstants.tRAW_STRING:
				case AceParseConstants.tLIT:
				case AceParseConstants.tNAME:
				case AceParseConstants.tELIT:
				case AceParseConstants.tCHARS:
					oStr.nKind=kfString;
					break;
				case AceParseConstants.tNUM:
					oStr.nKind=kfInteger;
					break;
				case AceParseConstants.tTRUE:
				case AceParseConstants.tFALSE:
					oStr.nKind=kfBoolean;
					break;
				default:
					throw e(this,"Unexpected kind "+nKind);
			}
		}
		public Fld(int nLine,String sSymStr,Obj oObj) throws Exception {
			super(nLine);
			nType=ktFld;
			sSym=getFldSym(this,sSymStr);
			this.oObj=oObj;
		}
		public Fld(int nLine,String sSymStr,ObjRef oObjRef) throws Exception {
			super(nLine);
			nType=ktFld;
			sSym=getFldSym(this,sSymStr);
			this.oObjRef=oObjRef;
		}
		/**
		 * Form "name = [Type]", e.g. "child = [Widget]" gives field "child" and an anonymous
		 * Widget object; Block.insert then makes that object current so following fields fill it.
		 */
		public Fld(int nLine,String sSymStr) throws Exception {
			super(nLine);
			nType=ktFld;
			//field anon object
			oMFld3.reset(sSymStr);
			if (!oMFld3.matches()) {
				throw e(this,"Bad Fld=obj Str format "+sSymStr);
			}
			sSym=oMFld3.group(1);
			String sObjType=oMFld3.group(2);
			oObj=new Obj(nLine,koObjAnon,"["+sObjType+"]",null);
		}
		public String asText() {
			String sHdr="Fld["+sSym+"=";
			if (oStr!=null) {
				return sHdr+oStr+"/t="+oStr.nKind+"]";
			} else if (oObj!=null) {
				return sHdr+oObj+"]";
			} else if (oObjRef!=null) {
				return sHdr+oObjRef+"]";
			} else {
				return sHdr+"is null]";
			}
		}
		public String getSym() {
			return sSym;
		}
		public Obj getObj() {
			return oObj;
		}
		public void exec(Object oBld,HashMap oToks) throws Exception {
			logExec(this,"exec {this}");
			if (oStr!=null) {
				String sStr=""+oStr;
				// A variant Str prints as "/4.0." plus its raw text plus "/", so this matches a
				// variant whose token name starts with "!"; the substring keeps "!name", and the
				// object stored under that key is assigned unconverted and must exist.
				if (sStr.startsWith("/4.0.1!")) {
					sStr=sStr.substring(6,sStr.length()-1);
					Object oRef=oToks.get(sStr);
					if (oRef==null) {
						throw e(this,"No Object for "+sStr);
					}
					Gen.setField(oBld,this,oRef);
					return;
				}
				switch (oStr.nKind) {
					case kfString:
						Gen.setField(oBld,this,oStr.eval(oToks));
						break;
					case kfInteger:
						// Non-numeric text raises NumberFormatException here.
						Gen.setField(oBld,this,new Integer(Integer.parseInt(oStr.eval(oToks))));
						break;
					case kfBoolean:
						Gen.setField(oBld,this,new Boolean("true".equals(oStr.eval(oToks))));
						break;
					case kfVariant:
						// findTok with a null default hands null to makeVariant when the token is
						// missing.
						Gen.setField(oBld,this,makeVariant(findTok(oStr,oToks,null),oToks));
						break;
					default:
						throw e(this,"Unexpected string kind "+oStr.nKind);
				}
			} else if (oObjRef!=null) {
				// References and field objects are never inserted into the Block, so they get this
				// field's block before use; ObjRef.eval refuses an unlinked reference.
				oObjRef.oBlk=oBlk;
				Gen.setField(oBld,this,oObjRef.eval(oToks));
			} else if (oObj!=null) {
				oObj.oBlk=oBlk;
				Gen.Build oB=getBuild(oToks);
				Object oAnon=oObj.build(this,oB);
				Gen.setField(oBld,this,oAnon);
			} else {
				throw e(this,"Not yet implemented");
			}
		}
		/**
		 * Examples: "true" gives Boolean true, "42" Integer 42; "4x" and "99999999999" start with
		 * a digit but fail to parse and stay Strings; "-5" stays a String as its first character
		 * is not a digit; null stays null.
		 */
		Object makeVariant(String sStr,HashMap oToks) throws Exception {
			if (Z) log(klGEN,"makeVariant "+sStr);
			if (sStr==null) return sStr;
			if (sStr.equals("true")) return new Boolean(true);
			if (sStr.equals("false")) return new Boolean(false);
			if (sStr.equals("")) return sStr;
			if ((sStr.charAt(0)>='0')&&(sStr.charAt(0)<='9')) {
				try {
					return new Integer(Integer.parseInt(sStr));
				} catch (NumberFormatException e) {
				}
			}
			return sStr;
		}
		/**
		 * Same sources as exec but returns the value; integer and boolean kinds come back as their
		 * text, since only exec converts them.
		 */
		public Object eval(HashMap oToks) throws Exception {
			if (oStr!=null) {
				if (oStr.nKind==kfVariant) return makeVariant(findTok(oStr,oToks,null),oToks);
				return oStr.eval(oToks);
			} else if (oObjRef!=null) {
				oObjRef.oBlk=oBlk;
				return oObjRef.eval(oToks);
			} else if (oObj!=null) {
				oObj.oBlk=oBlk;
				Gen.Build oB=getBuild(oToks);
				Object oAnon=oObj.build(this,oB);
				return oAnon;
			}
			throw e(this,"Not yet implemented");
		}
	}
	/**
	 * Matches a quote, "+" and another quote with optional spaces, the seam between joined
	 * literals; makeExtTokStr removes each one.
	 */
	static Pattern oPJoin=Pattern.compile("([\"'][\\s]*[+][\\s]*[\"'])");
	/**
	 * String made of prefixed parts, each a literal or a variable resolved at eval time; a part's
	 * first character is one of the kr prefixes.
	 */
	public static class TokStr extends Str {
		String[] sStrs;
		public TokStr(String[] sStrs) {
			super(null);
			this.sStrs=sStrs;
		}
		/**
		 * Shows each part as "/prefix.text/", e.g. "/1.user/".
		 */
		public String toString() {
			StringBuffer oSB=new StringBuffer();
			int iMax=sStrs.length;
			for (int i=0;i<iMax;i++) {
				String s=sStrs[i];
				oSB.append("/"+s.substring(0,1)+"."+s.substring(1)+"/");
			}
			return ""+oSB;
		}
		/**
		 * Keeps the prefixes: parts "0Hi " and "1user" give "0Hi 1user"; Fld uses it for a
		 * single-token variant.
		 */
		public String toRaw() {
			StringBuffer oSB=new StringBuffer();
			int iMax=sStrs.length;
			for (int i=0;i<iMax;i++) {
				String s=sStrs[i];
				oSB.append(s);
			}
			return ""+oSB;
		}
		/**
		 * Missing tokens show as "?name?" and missing ace variables as "?ACE.name?", so evaluation
		 * always yields text; environment and property lookups are done by Gen.
		 */
		public String eval(HashMap oToks) throws Exception {
			StringBuffer oSB=new StringBuffer();
			int iMax=sStrs.length;
			for (int i=0;i<iMax;i++) {
				String sStr=sStrs[i];
				char c=sStr.charAt(0);
				sStr=sStr.substring(1);
				switch (c) {
					case krString:
						oSB.append(sStr);
						break;
					case krTokVbl:
						oSB.append(findTok(sStr,oToks));
						break;
					case krEnvVbl:
						oSB.append(Gen.findEnvVbl(sStr));
						break;
					case krAceVbl:
						oSB.append(findAceVbl(sStr,oToks));
						break;
					case krPrpVbl:
						oSB.append(Gen.findPropVbl(sStr));
						break;
					default:
						throw e("TokStr format "+c+" not implemented "+sStr);
				}
			}
			return ""+oSB;
		}
		/**
		 * ace variables live in the token table under "ace:" plus the key.
		 */
		private String findAceVbl(String sKey,HashMap oToks) {
			String sStr=(String)oToks.get("ace:"+sKey);
			if (sStr!=null) return sStr;
			return "?ACE."+sKey+"?";
		}
	}
	/**
	 * Plain value with a kind; eval ignores the token table and returns the text unchanged.
	 */
	public static class Str implements VerbLike {
		String sStr;
		int nKind=kfString;
		public Str(String sStr) {
			this.sStr=sStr;
		}
		public Str(String sStr,int nKind) {
			this.sStr=sStr;
			this.nKind=nKind;
		}
		/**
		 * The ".0." matches TokStr's literal-part display, and the variant check in Fld.exec
		 * relies on this exact layout.
		 */
		public String toString() {
			return "/"+nKind+".0."+sStr+"/";
		}
		public String eval(HashMap oToks) throws Exception {
			return sStr;
		}
	}
	public static Block createBlock() {
		return new Block();
	}
	/**
	 * The symbol token's image is trimmed before getFldSym checks it.
	 */
	public static Set makeSet(int nLine,Token oTokSym,ArrayList oLst) throws Exception {
		return new Set(nLine,oTokSym.image.trim(),makeStrs(oLst));
	}
	public static Log makeLog(int nLine,ArrayList oLst) throws Exception {
		return new Log(nLine,makeStrs(oLst));
	}
	public static Map makeMap(int nLine,Token oTokSym,Token oTokTxt,Token oTokFace) throws Exception {
		return new Map(nLine,oTokSym.image,oTokTxt.image,oTokFace==null?null:oTokFace.image);
	}
	/**
	 * Each line is a "sym/ref[/facade]" text; insertion order sets search priority, and on an
	 * empty block the first one also creates the Root at nLine.
	 */
	public static void primeMaps(Block oBlk,int nLine,String[] sLines) throws Exception {
		int iMax=sLines.length;
		for (int i=0;i<iMax;i++) {
			Map oMap=new Map(nLine,sLines[i]);
			oBlk.insert(oMap);
		}
	}
	/**
	 * Named definitions keep oLst as their parameter names; anonymous ones drop it.
	 */
	public static Obj makeObj(int nLine,Token oTokSym,ArrayList oLst) throws Exception {
		switch (oTokSym.kind) {
			case AceParseConstants.tOBJDEF:
				return new Obj(nLine,koObjPrime,oTokSym.image,oLst);
			case AceParseConstants.tOBJANON:
				return new Obj(nLine,koObjAnon,oTokSym.image,null);
			default:
				throw e(oTokSym,"Unexpected Token type="+oTokSym.kind);
		}
	}
	public static End makeEnd(int nLine) throws Exception {
		return new End(nLine);
	}
	public static ObjRef makeObjRef(int nLine,Token oTokTxt,ArrayList oLst) throws Exception {
		return new ObjRef(nLine,oTokTxt.image,oLst);
	}
	public static ObjRef makeObjDynRef(int nLine,Token oTokTxt) throws Exception {
		return new ObjRef(nLine,oTokTxt.image);
	}
	public static Fld makeFld(int nLine,String sSym,Token oTokTxt) throws Exception {
		return new Fld(nLine,sSym,oTokTxt.kind,makeStr(oTokTxt));
	}
	public static Fld makeFld(int nLine,String sSym,Obj oObj) throws Exception {
		return new Fld(nLine,sSym,oObj);
	}
	public static Fld makeFld(int nLine,String sSym,ObjRef oObjRef) throws Exception {
		return new Fld(nLine,sSym,oObjRef);
	}
	public static Fld makeFld(int nLine,Token oTokAnon) throws Exception {
		return new Fld(nLine,oTokAnon.image);
	}
	public static FldList makeFldList(int nLine,String sSym) throws Exception {
		return new FldList(nLine,sSym);
	}
	public static IF makeIF(int nLine,Token oSym,String sOP,ArrayList oFlds) throws Exception {
		return new IF(nLine,makeStr(oSym),sOP,makeStrs(oFlds));
	}
	public static ENDIF makeENDIF(int nLine) throws Exception {
		return new ENDIF(nLine);
	}
	public static ELSE makeELSE(int nLine) throws Exception {
		return new ELSE(nLine);
	}
	/**
	 * The Build is read from "ace.build.obj"; the caller must put it there before any build or
	 * reference evaluation, as Obj.build works through its token table.
	 */
	public static Gen.Build getBuild(HashMap oToks) {
		return (Gen.Build)oToks.get("ace.build.obj");
	}
	public static Object build(Obj oObj,Verb oFrom,Gen.Build oB) throws Exception {
		return oObj.build(oFrom,oB);
	}
	/**
	 * Str keys carry the one-character kind prefix, dropped here; a missing token yields "?name?".
	 */
	static String findTok(Str oKey,HashMap oToks) {
		String sKey=oKey.sStr.substring(1);
		return findTok(oKey,oToks,"?"+sKey+"?");
	}
	static String findTok(Str oKey,HashMap oToks,String sDef) {
		String sKey=oKey.sStr.substring(1);
		if (Z) log(klGEN,"xlate "+oKey+" "+sKey);
		return findTok(sKey,oToks,sDef);
	}
	static String findTok(String sKey,HashMap oToks) {
		return findTok(sKey,oToks,"?"+sKey+"?");
	}
	/**
	 * Parameters of the object being built are checked before the token table. Example: parameters
	 * {a=1} and token a=2 give "1". A non-String value, such as a built object, renders as "?"
	 * plus its class name plus "?".
	 */
	static String findTok(String sKey,HashMap oToks,String sDef) {
		HashMap oParmToks=(HashMap)oToks.get("ace.Obj.Parms");
		Object o=null;
		if (oParmToks!=null) {
			o=oParmToks.get(sKey);
		}
		if (o==null) {
			o=oToks.get(sKey);
		}
		if (o==null) return sDef;
		if (o instanceof String) return (String)o;
		return "?"+o.getClass().getName()+"?";
	}
	/**
	 * Quoted literals (tLIT, tELIT) lose their first and last characters before parsing; tCHARS
	 * text is parsed as is; numbers and booleans keep their text with a kind; names and null
	 * become plain Strs.
	 */
	static Str makeStr(Token oT) throws Exception {
		switch (oT.kind) {
			case AceParseConstants.tRAW_STRING:
				return makeRawStr(oT,oT.image);
			case AceParseConstants.tLIT:
				return makeTokStr(oT,oT.image.substring(1,oT.image.length()-1));
			case AceParseConstants.tNUM:
				return new Str(oT.image,kfInteger);
			case AceParseConstants.tTRUE:
			case AceParseConstants.tFALSE:
				return new Str(oT.image,kfBoolean);
			case AceParseConstants.tNULL:
			case AceParseConstants.tNAME:
				return new Str(oT.image);
			case AceParseConstants.tELIT:
				return makeExtTokStr(oT,oT.image.substring(1,oT.image.length()-1));
			case AceParseConstants.tCHARS:
				return makeTokStr(oT,oT.image);
			default:
				throw e(oT,"Unexpected Token type="+oT.kind);
		}
	}
	/**
	 * Expected layout: a line count, CRLF, the lines joined by CRLF, then the end marker without
	 * its leading CRLF. Example: "2\r\nab\r\ncd" plus marker strips to "2\r\nab\r\ncd", splits
	 * into "2", "ab", "cd", matches the count of 2 and returns "ab\r\ncd".
	 */
	static Str makeRawStr(Token oT,String sRawStr) throws Exception {
		String sEnd="\r\n\u00b1!.!.!.RawEnd,Lines=";
		if (!sRawStr.endsWith(sEnd.substring(2))) {
			throw e(oT,"Bad RawStr ending. Expect=/"+sEnd.substring(2)+"/ Have=/"+sRawStr+"/");
		}
		sRawStr=sRawStr.substring(0,sRawStr.length()-sEnd.length()+2);
		String[] sParts=sRawStr.split("\r\n");
		int nLines=Integer.parseInt(sParts[0]);
		if (sParts.length-1!=nLines) {
			throw e(oT,"Bad line count. Have="+(sParts.length-1)+" Expect="+nLines);
		}
		return new Str(sRawStr.substring(2+sParts[0].length()),kfString);
	}
	/**
	 * The list must hold Tokens, converted in order.
	 */
	static Str[] makeStrs(ArrayList oLst) throws Exception {
		Str[] oStrs=new Str[oLst.size()];
		int iMax=oLst.size();
		for (int i=0;i<iMax;i++) {
			Token oT=(Token)oLst.get(i);
			oStrs[i]=makeStr(oT);
		}
		return oStrs;
	}
	/**
	 * Example: inner text abc" + "def becomes abcdef before variables are parsed.
	 */
	static Str makeExtTokStr(Token oT,String sTokStr) throws Exception {
		StringBuffer oSB=new StringBuffer();
		if (Z) log(klGEN,"join "+sTokStr);
		Matcher oM=oPJoin.matcher(sTokStr);
		while (oM.find()) {
			oM.appendReplacement(oSB,"");
		}
		oM.appendTail(oSB);
		if (Z) log(klGEN,"join delivered "+oSB);
		return makeTokStr(oT,""+oSB);
	}
	/**
	 * Alternatives tried in order: a run of anything but "$" and backslash, a ${...} variable, a
	 * backslash escape, or a lone "$".
	 */
	static Pattern oPParts=Pattern.compile("([^$\\\\]+)|(\\$\\{[^\\}]*\\})|([\\\\][\"'ntbrf\\\\])|(\\$)");
	static int[] nPartGrps={1,2,3,4};
	/**
	 * Example: "Hi ${user}!" gives parts "0Hi ", "1user", "0!" as a TokStr; text with no ${...}
	 * returns a plain Str with escapes resolved.
	 */
	static Str makeTokStr(Token oT,String sTokStr) throws Exception {
		ArrayList oLst=new ArrayList();
		StringBuffer oSB=new StringBuffer();
		Matcher oM=oPParts.matcher(sTokStr);
		boolean bHadTok=false;
		while (oM.find()) {
			int iMax=nPartGrps.length;
			for (int i=0;i<iMax;i++) {
				int n=nPartGrps[i];
				String sStr=oM.group(n);
				if (sStr==null) continue;
				switch (n) {
					case 1:
						oSB.append(sStr);
						break;
					case 2:
						// Literal text gathered so far becomes its own part before the variable,
						// keeping order.
						if (oSB.length()>0) {
							oLst.add(strPref(krString)+oSB);
						}
						oSB=new StringBuffer();
						sStr=sStr.substring(2,sStr.length()-1);
						// The prefix selects the source: env., prop. and ace. are stripped and
						// tagged; "${$}" adds a literal "$"; anything else is a token name.
						if (sStr.startsWith("env.")) {
							oLst.add(strPref(krEnvVbl)+sStr.substring(4));
						} else if (sStr.startsWith("prop.")) {
							oLst.add(strPref(krPrpVbl)+sStr.substring(5));
						} else if (sStr.startsWith("ace.")) {
							oLst.add(strPref(krAceVbl)+sStr.substring(4));
						} else if (sStr.equals("$")) {
							oSB.append(sStr);
						} else {
							oLst.add(strPref(krTokVbl)+sStr);
						}
						// Set even for "${$}", so such text still yields a TokStr.
						bHadTok=true;
						break;
					// A backslash before any character not listed matches no alternative; find
					// skips it, so it is dropped.
					case 3:
						switch (sStr.charAt(1)) {
							case 'n':
								oSB.append('\n');
								break;
							case 't':
								oSB.append('\t');
								break;
							case 'b':
								oSB.append('\b');
								break;
							case 'r':
								oSB.append('\r');
								break;
							case 'f':
								oSB.append('\f');
								break;
							case '\'':
							case '"':
							case '\\':
								oSB.append(sStr.charAt(1));
								break;
							default:
								throw e(oT,"Unexpected "+sStr+" char code");
						}
						break;
					// An unclosed "${abc" fails the variable alternative, so its "$" lands here
					// and the rest stays literal.
					case 4:
						oSB.append('$');
						break;
				}
				// Only the first non-null group of a match is handled.
				break;
			}
		}
		// Trailing literal text is flushed as a part only when a variable was seen; otherwise all
		// text is already in oSB.
		if (bHadTok) {
			if (oSB.toString().length()>0) {
				oLst.add(strPref(krString)+oSB);
			}
			String[] oXs=(String[])oLst.toArray(new String[oLst.size()]);
			return new TokStr(oXs);
		} else {
			return new Str(oSB.toString());
		}
	}
	static String strPref(char cPref) {
		return ""+cPref;
	}
	/**
	 * Drops the first non-space character and surrounding spaces, e.g. " =x " gives "x".
	 */
	public static String psymTokStrip(String sTok) {
		return sTok.trim().substring(1).trim();
	}
	/**
	 * Classifies the stripped remainder like a parser token: true, false, null, a leading digit as
	 * a number, a leading double quote as a literal (joined form when a seam matches oPJoin),
	 * anything else an error. The remainder must be non-empty because its first character is read.
	 */
	public static Str parmTokStrip(Token oT,String sTok) throws Exception {
		String sStr=sTok.trim().substring(1).trim();
		Token oT1=new Token();
		oT1.beginLine=oT.beginLine;
		oT1.beginColumn=oT.beginColumn;
		oT1.image=sStr;
		if (sStr.equals("true")) {
			oT1.kind=AceParseConstants.tTRUE;
		} else if (sStr.equals("false")) {
			oT1.kind=AceParseConstants.tFALSE;
		} else if (sStr.equals("null")) {
			oT1.kind=AceParseConstants.tNULL;
		} else if ((sStr.charAt(0)>='0')&&(sStr.charAt(0)<='9')) {
			oT1.kind=AceParseConstants.tNUM;
		} else if (sStr.startsWith("\"")) {
			oT1.kind=AceParseConstants.tLIT;
			if (oPJoin.matcher(sStr).find()) {
				oT1.kind=AceParseConstants.tELIT;
			}
		} else {
			throw e(oT,"Unexpected token format:"+sStr);
		}
		if (oT1.kind==AceParseConstants.tLIT) {
			return makeTokStr(oT1,oT1.image.substring(1,oT1.image.length()-1));
		} else if (oT1.kind==AceParseConstants.tELIT) {
			return makeExtTokStr(oT1,oT1.image.substring(1,oT1.image.length()-1));
		} else {
			return makeStr(oT1);
		}
	}
	public static Exception e(String sE) {
		return new Exception(sE);
	}
	/**
	 * Appends the verb's script line and text so the message locates the statement.
	 */
	static Exception e(Verb oV,String sE) {
		return new Exception(sE+" VERB:line="+oV.nLine+" toString="+oV);
	}
	/**
	 * Appends the token's line, column and text.
	 */
	public static Exception e(Token oT,String sE) {
		return new Exception(sE+" TOKEN:line="+oT.beginLine+" col="+oT.beginColumn+" text="+oT.image);
	}
}
