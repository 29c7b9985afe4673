/*
 * Caches values for a short time, stamping each entry with the time of its last put. get returns
 * null and deletes the entry once it is older than expireTime. Apart from that, entries leave the
 * map only through remove and clear.
 */
package com.taobao.tair.comm;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 被动失效的Map，对于查询不做任何过期的操作，只有当查询的数据过期的时候，才会做被动删除的操作。
 * 
 * 
 */
public class PassiveExpiringMap<KeyType,ValueType> {
	private static final Logger               log              = LoggerFactory.getLogger(PassiveExpiringMap.class);

	public static final long                  DEFAULT_EXPIRETIME = 3;// 默认过期时间(ms)
	/**
	 * In milliseconds; it is read on each get, so a change also affects entries already stored.
	 */
	public long expireTime = DEFAULT_EXPIRETIME;// 默认过期时间(ms)

	class Element {
		ValueType value;
		long lastUpdateTime;

		public Element(ValueType value) {
			this.value = value;
			updateLastUpdateTime();
		}

		public void setValue(ValueType value) {
			this.value = value;
		}

		public ValueType getValue() {
			return value;
		}

		public long getLastUpdateTime() {
			return lastUpdateTime;
		}

		public void updateLastUpdateTime() {
			this.lastUpdateTime = System.currentTimeMillis();
		}
	};

	// 缓存部分
	private ConcurrentHashMap<KeyType, Element> innerMap = new ConcurrentHashMap<KeyType, Element>();

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public int size() {
		return innerMap.size();
	}

	public boolean isEmpty() {
		return innerMap.isEmpty();
	}

	public void clear() {
		innerMap.clear();
	}

	public void remove(KeyType key) {
		innerMap.remove(key);
	}

	/**
	 * An existing Element is updated in place with its timestamp refreshed instead of being
	 * replaced.
	 */
	public void put(KeyType key, ValueType value) {
		Element element = innerMap.get(key);
		if (element != null) {
			element.setValue(value);
			element.updateLastUpdateTime();
		} else {
			element = new Element(value);
			innerMap.put(key, element);
		}
	}

	/**
	 * With the default expireTime of 3, a value put at t=100 is returned at t=102 and removed at
	 * t=103. A null result can also mean the key was never put or a null value was stored.
	 */
	public ValueType get(KeyType key) {
		Element element = innerMap.get(key);
		if (element == null) {
			return null;
		}
		long currenttime = System.currentTimeMillis();
		long elapsedtime = currenttime-element.getLastUpdateTime();
		if (elapsedtime >= expireTime) {
			innerMap.remove(key);
			return null;
		}else{
			return element.getValue();
		}
	}

}
