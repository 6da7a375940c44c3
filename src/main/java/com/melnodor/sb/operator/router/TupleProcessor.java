package com.melnodor.sb.operator.router;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Shutdown;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.routing.Router;

import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for processing queued tuples for the associated router. Even though the type name is "ByEngineRouter", each
 * instance is specific to an engine and a router. In other words, we get a new singleton instance of this type per engine per router.
 */
@Key(name = TupleProcessor._KEY_NAME, fields = { "m_engineName", "m_routerName" }, unique = true, ordered = false)
@Managed
class TupleProcessor
{
	private final String						m_engineName;
	private final String						m_routerName;

	static final String					_KEY_NAME	= "ByEngineRouter";
	// Delay in milliseconds before a retry task calls processTuples again.
	private static final int					_SLEEP_INTERVAL	= 2000; // 2 seconds
	private static final Logger					logger			= LoggerFactory.getLogger(TupleProcessor.class);

	static TupleProcessor getTupleProcessor(String routerName)
	{
		KeyManager<TupleProcessor> km = new KeyManager<>();
		KeyQuery<TupleProcessor> kq = km.createKeyQuery(TupleProcessor.class, _KEY_NAME);
		KeyFieldValueList  fvl = new KeyFieldValueList();
		fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		fvl.add("m_routerName", routerName);
		kq.defineQuery(fvl);

		// The unique key yields one instance per engine and router, created on first use and
		// write-locked for the caller.
		TupleProcessor tp = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
		assert tp != null;

		return tp;
	}

	@Asynchronous
	void processTuples(String routerName, String targetName)
	{
		logger.debug("{}: starting processTuples for target {}", routerName, targetName);
		// Write-locking this per-engine, per-router singleton makes concurrent processTuples tasks
		// for the same router on this engine run one at a time.
		Transaction.writeLockObject(this);

		RouterOperator routerOperator = RouterOperator.getRouter(routerName);
		assert routerName.equals(routerOperator.getRouterName());

		//
		// Look up the router instance for this engine.
		//
		KeyManager<Router> km = new KeyManager<>();
		KeyQuery<Router> kq = km.createKeyQuery(Router.class, "ByRouterEngine");
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("m_routerName", routerName);
		fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		kq.defineQuery(fvl);
		Router router = kq.getSingleResult(LockMode.READLOCK); //TODO: What about failure if DTM call is made on ReadlockObject?
		assert router != null; // The router must exist in the DTM.

		Lock moduleLock = routerOperator.getLock();
		// Held until the finally block, so every exit path, including the retry return, releases
		// it.
		moduleLock.lock();

		logger.debug("{}: got module lock for target {}", routerName, targetName);

		try
		{
			int tuplesProcessed = 0;
			boolean processTuples = true;
			while (processTuples)
			{
				byte[] tupleData = null;
				// Tuples are taken one at a time until the queue for this target returns null.
				QueuedTuple qt = routerOperator.getQueuedTuple(targetName);
				if (qt != null)
				{
					if (!targetName.equals(qt.m_targetName))
					{
						logger.warn("{}: targetName = {}, qt.m_targetName = {}", routerName, targetName, qt.m_targetName);
					}
					assert targetName.equals(qt.m_targetName);

					tupleData = qt.getTuple();
					assert tupleData != null;
				}

				if (tupleData != null)
				{
					try
					{
						//
						// SEND the tuple via the router. If delivery fails, an exception is thrown and handled below;
						// the tuple stays queued unless it is discarded there.
						//
						logger.trace("{}: Sending tuple to target {}", routerName, targetName);
						// The tuple is removed only after this call returns, so a
						// ResourceUnavailableException leaves it queued.
						router.sendRequest(routerOperator.getHARequestType(), targetName, tupleData);

						// TODO: Is there a case in which the send could take a long time? And therefore be unacceptable to have within
						// the module
						// lock?

						routerOperator.removeQueuedTuple(qt);
						tuplesProcessed++;

						if (routerOperator.getEnableCompletionPort())
						{
							try
							{
								// A failure here is only logged, because the tuple has already
								// been delivered and removed.
								routerOperator.sendCompletionPort(tupleData);
							}
							catch (StreamBaseException ex)
							{
								logger.warn("{}: sendCompletionPort failed:", routerName, ex);
							}
						}
					}
					catch (StreamBaseExceptionWrapper sbe)
					{
						//
						// In the case where delivery fails due to an operator exception, we do not want to keep retrying.
						// We just discard the tuple and warn the user in logs.
						//
						logger.warn("{}: caught StreamBaseException from target {}, discarding tuple.", routerName, targetName, sbe);
						//
						// Discard the failed tuple.
						//
						routerOperator.removeQueuedTuple(qt);
						// Discarded tuples are counted too, so totalTuplesRouted includes failed
						// deliveries.
						tuplesProcessed++;
					}
					catch (Transaction.InvocationRunException ire)
					{
						//
						// In the case where the Java transaction runtime throws an exception on the send,
						// we do not want to keep retrying. Just discard the tuple and warn the user in the logs.
						//
						logger.warn("{}: caught InvocationRunException from target {}, discarding tuple.", routerName, targetName, ire);
						//
						// Discard the failed tuple.
						//
						routerOperator.removeQueuedTuple(qt);
						tuplesProcessed++;
					}
					catch (ResourceUnavailableException rue)
					{
						//
						// In the case where the target instance is unavailable, we retry later in a new task.
						// Any other resource failure stops processing.
						//
						if (rue.getMessage().contains("Could not find ") || rue.getMessage().contains("NoClassDefFoundError"))
						{
							logger.debug("{}: Retry queued tuple processing. Router not available: {}", routerName, rue.getMessage());

							//
							// TODO: Track number of failures and retry 'infinitely' or only retry a configurable number(N) of times?
							// TODO: If N, then what to do after the failed attempts?
							//
							this.processTuplesRetry(routerName, targetName);
							// Tuples this task already handled are counted. The finally block
							// still releases the module lock, but the drained check below is
							// skipped for this task.
							routerOperator.getStats().totalTuplesRouted += tuplesProcessed;
							return; // Exit out of this processTuples task.
						}
						else
						{
							logger.warn("{}: caught exception", routerName, rue); // TODO: What to do with this case?
							// Ending the loop instead of returning still updates the stats and
							// runs the drained check.
							processTuples = false; // Exit out of this processTuples task.
							continue;
						}
					}
				}
				else
				{
					processTuples = false; // Exit out of this processTuples task.
				}
			}

			logger.debug("{}: Processed {} tuples for target {}", routerName, tuplesProcessed, targetName);
			routerOperator.getStats().totalTuplesRouted += tuplesProcessed;

			// QUEUE_DRAINED is reported only by a task that handled at least one tuple, so an
			// empty queue on entry reports nothing.
			if (tuplesProcessed > 0)
			{
				//
				// Check whether there are more tuples to process.
				//
				int numQueuedTuples = routerOperator.getNumQueuedTuples(targetName);
				if (numQueuedTuples == 0)
				{
					//
					// All tuples have been processed for this target.
					//
					logger.debug("{}: All tuples processed for target {}", routerName, targetName);
					if (routerOperator.getEnableQueueStatusPort())
					{
						try
						{
							routerOperator.sendStatusPort("QUEUE_DRAINED", targetName, null);
						}
						catch (StreamBaseException ex)
						{
							logger.warn("{}: sendStatusPort failed:", routerName, ex);
						}
					}
				}
				else
				{
					logger.warn("{}: Target {} has {} tuples that need to be processed.", routerName, targetName, numQueuedTuples);
				}
			}
		}
		finally
		{
			moduleLock.unlock();
		}
	}

	@Asynchronous
	void processTuplesRetry(String routerName, String targetName)
	{
		try
		{
			Thread.sleep(_SLEEP_INTERVAL);
		}
		catch (InterruptedException e)
		{}

		this.processTuples(routerName, targetName);
	}

	private TupleProcessor(@KeyField(fieldName = "m_engineName") String engineName, @KeyField(fieldName = "m_routerName") String routerName)
	{
		m_engineName = engineName;
		m_routerName = routerName;

		// The instance is deleted when the engine shuts down.
		Shutdown.deleteOnExit(this);
	}
}
