/*
 * Tests the S3 upload plug-in against a local S3 service on port 18443. The class starts the
 * service once from a script if nothing answers there, and stops it after all tests only if it
 * started it. A shared client with the same local credentials checks buckets and objects directly.
 * upload writes files whose content is their own name, adds the access key and a default secret
 * key, and runs the plug-in. The tests cover new and existing buckets, object keys, an S3 error
 * and missing settings.
 */
package org.alrania.plugin.pipeline.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.InputFile;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the local S3 stand-in, S3Proxy, which it starts with stubs/s3/start unless it is up. */
class S3CreateTest
{
	private static Process s3proxy;
	private static AmazonS3 s3;

	@TempDir
	File dir;

	private static boolean s3ProxyIsUp()
	{
		// A successful TCP connect is all that counts as up, and try-with-resources closes the
		// socket at once.
		try (Socket socket = new Socket("127.0.0.1", 18443))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@BeforeAll
	static void startS3Proxy() throws Exception
	{
		if (!s3ProxyIsUp())
		{
			s3proxy = new ProcessBuilder("bash", "../stubs/s3/start").redirectErrorStream(true)
					.redirectOutput(new File("target/s3proxy.log")).start();
			// Waits at most 120 times 500 ms, which is 60 seconds, then goes on even if the
			// service never came up, leaving the tests to fail.
			for (int i = 0; i < 120 && !s3ProxyIsUp(); i++)
				Thread.sleep(500);
		}
		s3 = new AmazonS3Client(new BasicAWSCredentials("local-access-key", "local-secret-key"));
		s3.setRegion(Region.getRegion(Regions.DEFAULT_REGION));
	}

	@AfterAll
	static void stopS3Proxy()
	{
		if (s3proxy != null)
			s3proxy.destroy();
	}

	/** Uploads a file of each name, holding its name, with the given elements beside the credentials. */
	private void upload(Map<String, String> elements, String... names) throws Exception
	{
		Map<String, String> map = new HashMap<>(elements);
		map.put("AWS.S3.ACCESS_KEY_ID", "local-access-key");
		// putIfAbsent lets a test override the secret key, as the error test does, while the
		// access key is always set to the local one.
		map.putIfAbsent("AWS.S3.SECRET_ACCESS_KEY", "local-secret-key");
		List<InputFile> files = new ArrayList<>();
		for (String name : names)
			files.add(new InputFile(Files.writeString(new File(dir, name).toPath(), name).toFile()));
		new S3Create().run(new PipelinePluginInput(files), new PipelinePluginOutput(), new PipelinePluginContext(new DataElements(map)));
	}

	@Test
	void uploadsEachFileUnderItsNameIntoANewBucket() throws Exception
	{
		// The time in the name keeps it from matching a bucket left by an earlier run, which
		// assertFalse would reject.
		String bucket = "new-bucket-" + System.currentTimeMillis();
		assertFalse(s3.doesBucketExist(bucket));
		upload(Map.of("AWS.S3.BUCKET_NAME", bucket, "AWS.S3.REGION", "EU_WEST_1"), "one.txt", "two.txt");
		assertEquals("one.txt", s3.getObjectAsString(bucket, "one.txt"));
		assertEquals("two.txt", s3.getObjectAsString(bucket, "two.txt"));
	}

	@Test
	void objectKeyNamesTheObjectInAnExistingBucket() throws Exception
	{
		String bucket = "old-bucket-" + System.currentTimeMillis();
		s3.createBucket(bucket);
		upload(Map.of("AWS.S3.BUCKET_NAME", bucket, "AWS.S3.OBJECT_KEY", "reports/named.txt"), "file.txt");
		assertEquals("file.txt", s3.getObjectAsString(bucket, "reports/named.txt"));
		// The object key replaces the file's name rather than being added to it.
		assertFalse(s3.doesObjectExist(bucket, "file.txt"));
	}

	@Test
	void anErrorFromS3FailsTheRun()
	{
		// S3Proxy refuses the signature, with a 403 or by closing the connection during the upload
		assertThrows(AmazonClientException.class, () -> upload(
				Map.of("AWS.S3.BUCKET_NAME", "any-bucket", "AWS.S3.SECRET_ACCESS_KEY", "wrong"), "file.txt"));
	}

	@Test
	void missingBucketNameOrKeyIsRefused()
	{
		String error = "All of AWS.S3.BUCKET_NAME, AWS.S3.ACCESS_KEY_ID & AWS.S3.SECRET_ACCESS_KEY must be set.";
		assertEquals(error, assertThrows(Exception.class, () -> upload(Map.of(), "file.txt")).getMessage());
		// Input is null, so the settings check must come before any file is read; a missing secret
		// key gives the same message as a missing bucket.
		assertEquals(error, assertThrows(Exception.class, () -> new S3Create().run(null, null, new PipelinePluginContext(
				new DataElements(Map.of("AWS.S3.BUCKET_NAME", "b", "AWS.S3.ACCESS_KEY_ID", "k"))))).getMessage());
	}
}
