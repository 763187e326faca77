package pdgf.util.ClassLoading;

public class CallerClassFinder  {
	

	  private static final MySecurityManager mySecurityManager =
	    new MySecurityManager();

	  public static String getCallerClassName( int callStackDepth ) {
	    // The added 2 skips this class and MySecurityManager, so depth 0 names the class that
	    // called getCallerClassName here.
	    return mySecurityManager.getCallerClassName( callStackDepth+2 );
	  }

	   static class MySecurityManager extends SecurityManager {

	    //return the class name of the caller.
		   public String getCallerClassName( int callStackDepth ) {
			   Class[] classContext = getClassContext();
			   /**
			    * classContext[0] is the class of MySecurityManager
			    * classContext[1] is the class of the container that called CallerFinder
			    * classContext[2] is the class of the Class that called the container (this is what we want)
			    */
			   if( classContext == null || callStackDepth >= classContext.length ) {
				   // Null when the stack has no frame at the requested depth.
				   return null;
			   }
			   return classContext[callStackDepth].getName();
		   }
	  }

}
