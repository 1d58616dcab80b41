/*
 * Hands out reusable StringBuilder and SAMessage objects from static pools, each built on
 * SAObjectPool with a factory that makes new items. Callers obtain a builder from a getter and
 * return it through the matching recycle method, which empties it first. The two builder pools
 * differ only in the starting capacity their factories use, 175 or 1500 characters, so each
 * builder should go back to the pool it came from.
 */
package com.samsung.accessory.utils.pool;

import com.samsung.accessory.session.SAMessage;

public class SAPool
{
	private static StringBuilderPool sStringBuilder = new StringBuilderPool();
	private static StringBuilderPool sStringBuilderBig = new StringBuilderPool(true);
	private static SAMessagePool	   sSAMessage 	       = new SAMessagePool();
	
	public static StringBuilder getStringBuilder() {
		return sStringBuilder.obtain();
	}
	
	public static StringBuilder getStringBuilderBig() {
		return sStringBuilderBig.obtain();
	}
	
	public static void recycleStringBuilder(StringBuilder item) {
		// Length 0 drops the text but keeps the allocated capacity, so the next caller gets an
		// empty builder that does not need to regrow.
		item.setLength(0);
		sStringBuilder.recycle(item);
	}
	
	public static void recycleStringBuilderBig(StringBuilder item) {
		item.setLength(0);
		sStringBuilderBig.recycle(item);
	}
	
	// StringBuilderPool Class
	private static class StringBuilderPool extends	SAObjectPool<StringBuilder>
	{
		private final static int POOL_SIZE = 10;
		private final static int DEFAULT_STRING_LEN = 175;
		private final static int DEFAULT_BIG_STRING_LEN = 1500;
	
		public StringBuilderPool() {
			super(POOL_SIZE, new StringBuilderFactory());
			mTag = "StringBuilderPool";
		}
		
		/**
		 * The boolean's value is never read; choosing this overload is what selects the
		 * 1500-character factory, so passing false also builds big builders.
		 */
		public StringBuilderPool(boolean big) {
			super(POOL_SIZE, new StringBuilderFactoryBig());
			mTag = "StringBuilderPoolBig";
		}
		
		private final static class StringBuilderFactory implements	SAObjectPoolFactory<StringBuilder>
		{
			@Override
			public StringBuilder create() {
				return new StringBuilder(DEFAULT_STRING_LEN);
			}
		}
		
		private final static class StringBuilderFactoryBig implements SAObjectPoolFactory<StringBuilder>
		{
			@Override
			public StringBuilder create() {
				return new StringBuilder(DEFAULT_BIG_STRING_LEN);
			}
		}
	}
	
	// SAMessage Pool Class
	private static class SAMessagePool extends SAObjectPool<SAMessage>
	{
		private final static int POOL_SIZE = 100;
		public SAMessagePool() {
			super(POOL_SIZE, new SAMessageFactory());
			mTag = "SAMessagePool";
		}
		
		private final static class SAMessageFactory implements	SAObjectPoolFactory<SAMessage>
		{
			@Override
			public SAMessage create() {
				return new SAMessage();
			}
		}
	}
	
}
