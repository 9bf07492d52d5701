package com.dalvavio.mobilecontrol.easproxy.server.powershell;

import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.util.LogUtil;
import com.dalvavio.mobilecontrol.easproxy.server.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * The Class PowerShell. open and close of the PowerShell connection.
 */
public class PowerShell implements Closeable
{

	private static final String POWERSHELL_EXECUTABLE_SUFFIX = "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
	private static final String SUCCESSS = "success";
	private static final long WAIT_TIME_MS = 1000;
	private static final int ERROR_READER_RETRIES = 2;

	private final Logger logger;

	/** The process. */
	private Process process;

	private int resultReaderRetries = 60;

	private PrintWriter commandPrintWriter;

	private BufferedReader resultReader;

	private BufferedReader errorReader;

	/**
	 * Instantiates a new power shell.
	 *
	 * @param configuration The {@link InstanceConfiguration configuration} of the current
	 *                      instance
	 * @throws IOException If there is an error when starting the Powershell process
	 */
	public PowerShell(InstanceConfiguration configuration) throws IOException
	{
		logger = LogUtil.createLogger(configuration, getClass());

		logger.debug("Starting process");

		String systemroot = System.getenv("SystemRoot");

		// The "-Command -" arguments make PowerShell read commands from stdin, and -NoExit keeps
		// it running, so this one process serves every later executeCommand call.
		ProcessBuilder processBuilder = new ProcessBuilder(
				systemroot + POWERSHELL_EXECUTABLE_SUFFIX, "-NoExit", "-Command", "-");

		process = processBuilder.start();

		resultReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

		// Autoflush is on, so each println reaches the process at once. Without it the command
		// would stay buffered and the result read would time out.
		commandPrintWriter = new PrintWriter(
				new OutputStreamWriter(new BufferedOutputStream(process.getOutputStream())), true);

		// This replaces the default of 60. Each trial waits one second in streamReadyCheck.
		resultReaderRetries = configuration.getPsReadTrials();
	}

	/**
	 * Executes a command, then reads the stdOut and stdError. An exception will be thrown, if there
	 * is an error in stdError. Example: "error: permission denied". Read the Input stream until
	 * "success" appears at the last line in one of the two following scenarios:
	 * <ol>
	 * <li>the last read line equals "success"</li>
	 * <li>success appears at the end of the last read line - in this case the line gets splitted and
	 * only the result of the command (all characters before "success") gets returned.
	 * </ol>
	 *
	 * @param command The name of the command, used for logging
	 * @param data    the command to execute
	 * @return the list
	 * @throws IOException          Signals that an I/O exception has occurred.
	 * @throws InterruptedException the interrupted exception
	 */
	public List<String> executeCommand(String command, String data) throws IOException, InterruptedException
	{

		if (StringUtils.isBlank(data))
		{
			// Nothing is sent and nothing is read. No marker is echoed, so the streams stay in
			// step for the next call.
			return new ArrayList<>(0);
		}

		logger.debug("Executing command: {}", command);

		commandPrintWriter.println(data);
		// The echoed marker tells readFromStream where this command's output ends.
		commandPrintWriter.println("echo " + SUCCESSS);

		logger.trace("Read results");
		// Stdout gets the configured trials and fails with an IOException on timeout. Stderr gets
		// two trials and no exception, so a silent stderr costs about one second and yields an
		// empty list.
		List<String> results = readFromStream(resultReader, resultReaderRetries, true);
		logger.trace("Read {} line(s)", results.size());

		logger.trace("Read errors");
		List<String> errors = readFromStream(errorReader, ERROR_READER_RETRIES, false);
		logger.trace("Read {} line(s)", errors.size());

		if (!errors.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Error executing ").append(command).append(" command: ");
			errors.forEach(sb::append);
			// Error lines are joined with no separator.
			logger.error(sb);
			throw new IOException("Error executing command");
		}

		if (logger.isTraceEnabled())
		{
			results.forEach(logger::trace);
		}

		return results;
	}

	/**
	 * Close the shell power.
	 */
	@Override
	public void close()
	{
		logger.debug("Destroy process");
		if (commandPrintWriter != null)
		{
			commandPrintWriter.close();
		}

		try
		{
			if (resultReader != null)
			{
				resultReader.close();
			}
		}
		catch (IOException e)
		{
			logger.error("Error closing streams", e);
		}
		try
		{
			if (errorReader != null)
			{
				errorReader.close();
			}
		}
		catch (IOException e)
		{
			logger.error("Error closing streams", e);
		}

		// The process is killed whether or not it ended after its stdin was closed.
		process.destroyForcibly();
	}

	/**
	 * This will wait for a stream, if the stream is still not ready, then it returns false after
	 * retryCount times.
	 *
	 * @param reader     the reader
	 * @param retryCount - Total number of retries
	 * @return true, if successful
	 */
	private boolean streamReadyCheck(BufferedReader reader, int retryCount) throws InterruptedException, IOException
	{
		// For a count of n, this sleeps at most n - 1 times. For example, 60 gives up to 59 s and
		// 2 gives up to 1 s. The count must be at least 1, because only ready input ends the loop
		// otherwise.
		int retr = 1;
		while (!reader.ready())
		{
			if (retr == retryCount)
			{
				return false;
			}
			logger.trace("Stream was not ready: retry {}/{}", retr, retryCount);
			Thread.sleep(WAIT_TIME_MS);
			retr++;
		}
		return true;
	}

	/**
	 * Reads everything from the input stream to the array until a line "success" or a line ending on
	 * "success" appears. It uses streamReadyCheck(BufferedReader, int) to determine if the stream is
	 * ready and sleeps for 1sec and returns the lines read so far. Only whats between the command and
	 * success is returned. {@link PowerShell#executeCommand(String, String)}
	 *
	 * @param reader         from the process
	 * @param retries        the maximum number of tries to read the stream
	 * @param throwException if a timeout exception should be thrown if the stream is not ready
	 * @return List<String> with the contents of the stream
	 * @throws IOException          Signals that an I/O exception has occurred.
	 * @throws InterruptedException the interrupted exception
	 */
	private List<String> readFromStream(BufferedReader reader, int retries, boolean throwException) throws IOException,
			InterruptedException
	{
		String line;
		logger.trace("Read from stream");
		List<String> resultList = new ArrayList<>();
		if (!streamReadyCheck(reader, retries))
		{
			if (throwException)
			{
				throw new IOException("Read timeout for powershell command exceeded");
			}
			return resultList;
		}

		// readLine can still block if a partial line is ready without its line end.
		while ((line = reader.readLine()) != null)
		{
			logger.trace("received line: {}", line);

			if (line.equals(SUCCESSS))
			{
				// only success found
				break;
			}

			if (line.endsWith(SUCCESSS))
			{
				// data then success found, remove success from line and break
				resultList.add(line.substring(0, line.length() - SUCCESSS.length()));
				break;
			}

			resultList.add(line);
			// A gap between lines longer than the trial budget ends the read. Results then fail,
			// and errors return what was read so far.
			if (!streamReadyCheck(reader, retries))
			{
				if (throwException)
				{
					throw new IOException("Read timeout for powershell command exceeded");
				}
				break;
			}
		}
		return resultList;
	}

	/**
	 * Indicates whether the Powershell process is alive.
	 *
	 * @return true if the Powershell process is alive; false otherwise.
	 *
	 * @see Process#isAlive()
	 */
	public boolean isActive()
	{
		return process.isAlive();
	}
}
