/*
 * Applies a Function to every list element and returns the results in input order, either one by
 * one on the caller's thread or as one pool task per element, whose futures are then awaited in
 * submission order.
 */
package com.renlavex.sapioutils.shared.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MapFunction
{
	public static <T, R> List<R> map (Function<T, R> function, List<T> someList)
			throws Function.FunctionException
	{
		List<R> result = new ArrayList<R>();
		for (final T t : someList)
		{
			// The first FunctionException ends the loop and propagates, so no partial list is
			// returned.
			R temp = function.performFunction(t);
			result.add(temp);
		}
		return result;
	}

	public static <T, R> List<R> threadedMap (Function<T, R> function, List<T> someList)
			throws InterruptedException, ExecutionException
	{
		List<R> result = new ArrayList<R>();
		ExecutorService executor = Executors.newCachedThreadPool();
		List<Future<R>> threadResults = new ArrayList<Future<R>>();

		for (final T t : someList)
		{
			Callable<R> r = new Callable<R>()
			{
				@Override
				public R call () throws Exception
				{
					return function.performFunction(t);
				}
			};
			Future<R> thread = executor.submit(r);
			threadResults.add(thread);
		}
		// Each get() blocks until that element's task finishes, so the results keep input order
		// even if tasks complete out of order. A task's exception arrives wrapped in an
		// ExecutionException and stops collection.
		for (Future<R> thread : threadResults)
		{
			result.add(thread.get());
		}
		return result;
	}
}
