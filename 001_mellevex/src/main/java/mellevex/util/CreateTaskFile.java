/*
 * Java binding to a native library that creates task files and generates job IDs. The shorter
 * createTaskFileNative overloads all forward to the eight-argument native method. They fill each
 * context they are not given with null and always pass 0 as deleteInputFile. The static block
 * loads the library when the class is initialized. FINALIZER ties closeCreateTaskFileNative to the
 * finalization of one static object.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 *  JNI wrapper for creating task files.
 */

public class CreateTaskFile
{
   /**
    * Creates a task file from the given input file in the task files
    * directory, with the given context values.
    *
    * @param inputFilePath the input file
    * @param taskFilesDirPath the directory of the task files
    * @param currentContext_Patid_ patient context, may be null
    * @param currentContext_Examination_ examination context, may be null
    * @param currentContext_Series_ series context, may be null
    * @param currentContext_Image_ image context, may be null
    * @param currentContext_Job_ job context, may be null
    * @param deleteInputFile flag whether to delete the input file
    * @return the native result code
    */
   public static native int createTaskFileNative( String inputFilePath, 
                                                  String taskFilesDirPath, 
                                                  String currentContext_Patid_,  
                                                  String currentContext_Examination_, 
                                                  String currentContext_Series_, 
                                                  String currentContext_Image_,
                                                  String currentContext_Job_,
                                                  int    deleteInputFile                                               
                                                );

   /**
    * No context at all: all five context arguments are null and deleteInputFile is 0.
    */
   public static int createTaskFileNative( String inputFilePath, 
                                           String taskFilesDirPath
                                          )
   {
      return createTaskFileNative( inputFilePath, taskFilesDirPath,
                                   null,  
                                   null, 
                                   null, 
                                   null,
                                   null,
                                   0                                               
                                 );
   }
   
   /**
    * Only the patient context is given. Examination, series, image and job stay null, and
    * deleteInputFile stays 0.
    */
   public static int createTaskFileNative( String inputFilePath, 
                                           String taskFilesDirPath,
                                           String currentContext_Patid_ 
                                          )
   {
      return createTaskFileNative( inputFilePath, taskFilesDirPath,
                                   currentContext_Patid_,  
                                   null, 
                                   null, 
                                   null,
                                   null,
                                   0                                               
                                 );
   }
   
      /**
       * Patient and examination contexts are given; series, image and job are null.
       */
      public static int createTaskFileNative( String inputFilePath, 
                                           String taskFilesDirPath,
                                           String currentContext_Patid_,  
                                           String currentContext_Examination_
                                          )
   {
      return createTaskFileNative( inputFilePath, taskFilesDirPath,
                                   currentContext_Patid_,  
                                   currentContext_Examination_, 
                                   null, 
                                   null,
                                   null,
                                   0                                               
                                 );
   }
      
   /**
    * Contexts down to the series level are given; image and job are null.
    */
   public static int createTaskFileNative( String inputFilePath, 
                                           String taskFilesDirPath,
                                           String currentContext_Patid_,  
                                           String currentContext_Examination_, 
                                           String currentContext_Series_
                                          )
   {
      return createTaskFileNative( inputFilePath, taskFilesDirPath,
                                   currentContext_Patid_,  
                                   currentContext_Examination_, 
                                   currentContext_Series_, 
                                   null,
                                   null,
                                   0                                               
                                 );
   }
      
   /**
    * Contexts down to the image level are given; only the job context is null.
    */
   public static int createTaskFileNative( String inputFilePath, 
                                           String taskFilesDirPath,
                                           String currentContext_Patid_,  
                                           String currentContext_Examination_, 
                                           String currentContext_Series_, 
                                           String currentContext_Image_ 
                                          )
   {
      return createTaskFileNative( inputFilePath, taskFilesDirPath,
                                   currentContext_Patid_,  
                                   currentContext_Examination_, 
                                   currentContext_Series_, 
                                   currentContext_Image_,
                                   null,
                                   0                                               
                                 );
   }
   
   /**
    * All five contexts are passed, but deleteInputFile is still fixed at 0. Only a direct call to
    * the native method can pass another flag value.
    */
   public static int createTaskFileNative( String inputFilePath, 
                                           String taskFilesDirPath,
                                           String currentContext_Patid_,  
                                           String currentContext_Examination_, 
                                           String currentContext_Series_, 
                                           String currentContext_Image_,
                                           String currentContext_Job_ 
                                          )
   {
      // The argument order matches the native declaration, with the delete flag last.
      return createTaskFileNative( inputFilePath, taskFilesDirPath,
                                   currentContext_Patid_,  
                                   currentContext_Examination_, 
                                   currentContext_Series_, 
                                   currentContext_Image_,
                                   currentContext_Job_,
                                   0                                               
                                 );
   }
	
   /**
    * Generates a new job ID.
    *
    */
   public static native String generateJobIDNative();
   
   /**
    * Called from FINALIZER, which ignores its result.
    */
   public static native int closeCreateTaskFileNative();
   
   /**
    * The object is held in a static final field, so it stays reachable while the class is loaded.
    * Its finalize can therefore run only once the class becomes unreachable, and the JVM doesn't
    * guarantee finalization at all.
    */
   protected static final Object FINALIZER = new Object()
   {
      protected void finalize()
      {
         // Any result of the native call is discarded here.
         closeCreateTaskFileNative();
      }
   };
   
   /**
    * Runs once at class initialization, before any native method of this class can be called.
    */
   static
   {
      try
      {
         // System.load takes an absolute file name, built here from the TASKD_HOME value.
         System.load(IMEnvBase.getEnv("TASKD_HOME") + "/lib/createtaskfilejni.so");
      }
      catch(Throwable t)
      {
         // Catching Throwable keeps class initialization from failing, but the error is only
         // logged. Native calls made after a failed load throw UnsatisfiedLinkError.
         Helper.ERRORLOG("CreateTaskFile", Helper.throwable2String(t) );
      }
   }

}
