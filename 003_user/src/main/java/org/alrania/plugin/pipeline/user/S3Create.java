/*
 * Uploads each input file of a pipeline step to an Amazon S3 bucket. run first reads the bucket,
 * credentials, region and optional object key from the context's data elements into instance
 * fields. It logs the target once, then passes each input file to putS3Object, which builds a
 * client from those fields, creates the bucket if it is absent and puts the file. Because the
 * fields are shared, readInputVariables must run before putS3Object in each run. Any S3 failure is
 * printed to standard output and rethrown, which ends the loop with the earlier files already
 * uploaded.
 */
package org.alrania.plugin.pipeline.user;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.IOException;
import java.util.logging.Logger;

import org.alrania.plugin.sdk.DataElement;
import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.DataType;
import org.alrania.plugin.sdk.InputFile;
import org.alrania.plugin.sdk.LogMessage;
import org.alrania.plugin.sdk.LogMessageFactory;
import org.alrania.plugin.sdk.pipeline.PipelinePlugin;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.alrania.plugin.sdk.pipeline.PluginResult;

public class S3Create extends PipelinePlugin
{
	// variable names to be used within the transformation step
	private static final String S3_BUCKETNAME = "AWS.S3.BUCKET_NAME";
	private static final String S3_ACCESS_KEY_ID = "AWS.S3.ACCESS_KEY_ID";
	private static final String S3_SECRET_ACCESS_KEY = "AWS.S3.SECRET_ACCESS_KEY";
	private static final String S3_REGION = "AWS.S3.REGION";
	private static final String S3_OBJECT_KEY = "AWS.S3.OBJECT_KEY";


	// Global variables used for the transformation step
	private String s3_bucket_name;
	private String s3_access_key_id;
	private String s3_secret_access_key;
	/**
	 * Never null once readInputVariables returns, because an absent or unmatched region element
	 * gives Regions.DEFAULT_REGION.
	 */
	private Regions s3_region;
	/**
	 * Optional; when it is null, each file's own name is used as its object key.
	 */
	private String s3_key;
	/**
	 * Overwritten for each file, so it holds only the message for the upload currently in
	 * progress.
	 */
	private LogMessage logMsg;


	/**
	 * Entry point for running the plugin directly; it calls the inherited no-argument run, not the
	 * three-argument override below.
	 */
	public static void main(String[] args)
	{
		S3Create plugin = new S3Create();
		plugin.run();
	}

	@Override
	public PluginResult run(PipelinePluginInput input, PipelinePluginOutput output, PipelinePluginContext context) throws Exception
	{
		// Retrieve input variables
		readInputVariables(context);

		// Logs once per run, not once per file; with no object key element the key prints as
		// "null", so bucket "logs" gives "logs / null".
		logInputFiles(input, context);

		// Files are uploaded one after another; an exception from any file propagates out of run,
		// so SUCCESS is returned only after every file was put.
		for (InputFile inFile : input.getInputFiles().getFiles())
		{
			putS3Object(inFile, s3_bucket_name, output);
		}

		return PluginResult.SUCCESS;
	}

	private void logInputFiles(PipelinePluginInput input, PipelinePluginContext context)
	{
		Logger log = getDefaultLogger(context);
		log.info("Now creating the object: "+ s3_bucket_name + " / " + s3_key);
	}


	// Read the Data Elements
	private void readInputVariables(PipelinePluginContext context) throws Exception
	{
		DataElements dataElements = context.getDataElements();

		// Get Bucket Name
		DataElement<String> de_bucket = dataElements.get(S3_BUCKETNAME, DataType.STRING);
		if (de_bucket != null)
		{
			s3_bucket_name = de_bucket.getValue();
		}

		// Get Access Key ID
		DataElement<String> de_keyID = dataElements.get(S3_ACCESS_KEY_ID, DataType.STRING);
		if (de_keyID != null)
		{
			s3_access_key_id = de_keyID.getValue();
		}

		// Get Secret Access Key
		DataElement<String> de_secretID = dataElements.get(S3_SECRET_ACCESS_KEY, DataType.STRING);
		if (de_secretID != null)
		{
			s3_secret_access_key = de_secretID.getValue();
		}

		// Get the AWS Region. If not specified, set to default.
		DataElement<String> de_region = dataElements.get(S3_REGION, DataType.STRING);


		// Get Object Key
		DataElement<String> de_objKey = dataElements.get(S3_OBJECT_KEY, DataType.STRING);
		if (de_objKey != null)
		{
			s3_key = de_objKey.getValue();
		}

		// Checked after all reads so the message names all three required elements; the object key
		// and region are optional.
		if ((s3_bucket_name == null) || (s3_access_key_id == null) || (s3_secret_access_key == null))
		{
			throw new Exception("All of " + S3_BUCKETNAME + ", " + S3_ACCESS_KEY_ID + " & " + S3_SECRET_ACCESS_KEY + " must be set.");
		}

		// Retrieve the AWS Region.
		if (de_region == null)
		{
			s3_region = Regions.DEFAULT_REGION;
		}
		else
			{
				// Matching is exact and case-sensitive on enum constant names: "EU_WEST_1" selects
				// Regions.EU_WEST_1, while "eu-west-1" falls to the default branch.
				switch (de_region.getValue())
				{
					case "US_EAST_1":
						s3_region = Regions.US_EAST_1;
						break;
					case "US_WEST_1":
						s3_region = Regions.US_WEST_1;
						break;
					case "US_WEST_2":
						s3_region = Regions.US_WEST_2;
						break;
					case "EU_WEST_1":
						s3_region = Regions.EU_WEST_1;
						break;
					case "EU_CENTRAL_1":
						s3_region = Regions.EU_CENTRAL_1;
						break;
					case "AP_SOUTHEAST_1":
						s3_region = Regions.AP_SOUTHEAST_1;
						break;
					case "AP_SOUTHEAST_2":
						s3_region = Regions.AP_SOUTHEAST_2;
						break;
					case "AP_NORTHEAST_1":
						s3_region = Regions.AP_NORTHEAST_1;
						break;
					case "SA_EAST_1":
						s3_region = Regions.SA_EAST_1;
						break;
					case "CN_NORTH_1":
						s3_region = Regions.CN_NORTH_1;
						break;
					case "GovCloud":
						s3_region = Regions.GovCloud;
						break;
					default:
						s3_region = Regions.DEFAULT_REGION;
				}
			}

	}

	// Series of actions to put the actual object in S3.
	private void putS3Object(InputFile inFile, String S3BucketName, PipelinePluginOutput output) throws IOException
	{

			// Without an object key element, each file's name becomes its own key.
			String s3_object_key = s3_key;
			if (s3_object_key == null)
			{
				s3_object_key = inFile.getFile().getName();
			}
			try
			{
				BasicAWSCredentials credentials = new BasicAWSCredentials(s3_access_key_id, s3_secret_access_key);
				// A new client is built for each file from the credential fields read at the start
				// of this run.
				AmazonS3 s3 = new AmazonS3Client(credentials);
				// Set before the existence check so both bucket calls go to the configured region.
				s3.setRegion(Region.getRegion(s3_region));

				// The check uses the field and createBucket uses the parameter; run passes the
				// field, so both name the same bucket.
				if (!s3.doesBucketExist(s3_bucket_name)) {
					// The bucket is created in the region set on the client.
					s3.createBucket(S3BucketName);
				}

				// The file name is used only in the log message. The uploaded object's key is
				// s3_object_key.
				String s3_filename = inFile.getFile().getName();

				logMsg = LogMessageFactory.information("Uploading a new object to S3 (bucket: " + s3_bucket_name + ") from " + s3_filename);
				output.setLogMessage(logMsg);

				// With an object key set, every file in this run is put under that same key in the
				// bucket.
				s3.putObject(new PutObjectRequest(s3_bucket_name, s3_object_key, inFile.getFile()));

			}
			catch (AmazonServiceException ase)
			{
				System.out.println("Caught an AmazonServiceException, which means your request made it "
						+ "to Amazon S3, but was rejected with an error response"
						+ " for some reason.");
				System.out.println("Error Message:    " + ase.getMessage());
				System.out.println("HTTP Status Code: " + ase.getStatusCode());
				System.out.println("AWS Error Code:   " + ase.getErrorCode());
				System.out.println("Error Type:       " + ase.getErrorType());
				System.out.println("Request ID:       " + ase.getRequestId());
				// Rethrown after printing so run fails. AmazonServiceException is caught first
				// because it extends AmazonClientException.
				throw ase;
			}
			catch (AmazonClientException ace)
			{
				System.out.println("Caught an AmazonClientException, which means the client encountered "
						+ "a serious internal problem while trying to communicate with S3, "
						+ "such as not being able to access the network.");
				System.out.println("Error Message: " + ace.getMessage());
				// Rethrown so the failure reaches run and stops the remaining uploads.
				throw ace;
			}
			catch (Exception e)
			{
				System.out.println("Failed to execute s3 command\n" + e);
				System.out.println("failed to execute s3 command with credentials (accessKey: "+ s3_access_key_id);
				// Rethrowing the caught exception keeps its original type for callers of run.
				throw e;
			}

	}
}
