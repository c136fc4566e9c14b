/*
 * Keeps one process-wide instance holding two things: settings read from an XML RGLog.properties
 * file, and an in-memory map of runtime values such as the app key and the environment code. The
 * settings are loaded once, on the first sharedManager call, and save writes them back as XML.
 * read loads the storage map from a serialized file under the working directory, or seeds that
 * file from it. Its nested "objects" map backs cache, decache and cachedObject.
 */
package com.zalderel.pl.rglog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Singleton holding settings saved to an XML properties file.
 * Also contain storage for objects
 */
class MIStorage {

	/**
	 * Named after RGLog, so every library message goes to that one logger.
	 */
	static final Logger logger = Logger
			.getLogger(RGLog.class.getName());

	private static MIStorage miStorage;

	public ConcurrentHashMap data;

	/**
	 * Storage for saving data
	 */
	public ConcurrentHashMap storage;

	/**
	 * XML properties; the keys read elsewhere are AppKey and Environment.
	 */
	public Properties settings;
	
	/**
	 * Store data to file path
	 */
	private File file;

	/**
	 * Singleton method
	 * 
	 * @return storage object with settings loaded from RGLog.properties
	 */
	public static MIStorage sharedManager() {
		// On first build the file is looked for in this order: the classpath root directory, then
		// the working directory, then the parent of the directory or jar holding this class. Only
		// the first one that exists is loaded; if none exists, settings stays empty.
		if (miStorage == null) {
			miStorage = new MIStorage();
			miStorage.data = new ConcurrentHashMap();
			miStorage.settings = new Properties();

			URL url = RGLog.class.getClassLoader().getResource("");
			File propFile = (url == null) ? null : new File(url.getFile(), "RGLog.properties");

			if (propFile != null && propFile.exists()) {
				logger.info("RGLog.properties found by getClass().getClassLoader() in : "
						+ propFile);
				FileInputStream propIs;
				try {
					propIs = new FileInputStream(propFile);
					// A read or format error is only logged, and the instance is still returned.
					miStorage.settings.loadFromXML(propIs);
					propIs.close();
				} catch (IOException e) {
					logger.warning("Error: " + e.toString());
				}
			} else {

				propFile = new File(System.getProperty("user.dir"),
						"RGLog.properties");

				if (propFile.exists()) {
					logger.info("RGLog.properties found by System.getProperty(\"user.dir\") in : "
							+ propFile);
					FileInputStream propIs;
					try {
						propIs = new FileInputStream(propFile);
						miStorage.settings.loadFromXML(propIs);
						propIs.close();
					} catch (IOException e) {
						logger.warning("Error: " + e.toString());
					}
				} else {

					File filesDir = new File(MIStorage.class.getProtectionDomain().
							getCodeSource()
							.getLocation().getPath());

					propFile = new File(filesDir.getParent(), "RGLog.properties");

					if (propFile.exists()) {
						logger.info("RGLog.properties found by filesDir.getParent() in: "
								+ propFile);
						FileInputStream propIs;
						try {
							propIs = new FileInputStream(propFile);
							miStorage.settings.loadFromXML(propIs);
							propIs.close();
						} catch (IOException e) {
							logger.warning("Error: " + e.toString());
						}
					} else {

						logger.warning("Error: RGLog.properties file not found.");
					}
				}
			}
		}

		return miStorage;
	}

	/**
	 * Set storage path and check it
	 */
	private void ensureStorage() {
		// The serialized file is always com.zalderel.rglog/mistorage.ser under the working
		// directory, and the directory is created if missing.
		File filesDir = new File(System
				.getProperty("user.dir"));
		File storagePath = new File(filesDir, "com.zalderel.rglog");
		if (!storagePath.exists()) {
			storagePath.mkdirs();
		}
		file = new File(storagePath, "mistorage.ser");
	}

	public MIStorage() {
		// storage is always null here, so each new instance starts with an empty "objects" map.
		if (storage == null) {
			initStorage();
		}
	}

	/**
	 * Init storage
	 */
	private void initStorage() {
		storage = new ConcurrentHashMap();
		storage.put("objects", new ConcurrentHashMap());
	}

	public synchronized void save() {
        try {
                URL url = RGLog.class.getClassLoader().getResource("");
				// Writes settings, not storage, to RGLog.properties in the classpath root, or in
				// the working directory when that root cannot be resolved. The whole file is
				// rewritten on each call.
				File propFile = new File((url == null) ? System.getProperty("user.dir") : url.getFile(), "RGLog.properties");
				
				if(!propFile.exists()) {
					propFile.createNewFile();
				}				
			FileOutputStream propOs = new FileOutputStream(propFile);
			settings.storeToXML(propOs, "Saved at "+MIUtils.stringFromDate(null));
			propOs.close();
		} catch (IOException e) {
			logger.warning("Error: " + e.toString());
		}

	}

	/**
	 * Get data from storage
	 */
	public void read() {
		InputStream fis = null;
		ObjectInputStream ois = null;
		try {
			ensureStorage();

			// An existing file replaces storage wholesale with the deserialized map. Otherwise the
			// current in-memory storage is written out to create the file.
			if (file.exists()) {
				fis = new BufferedInputStream(new FileInputStream(file));
				ois = new ObjectInputStream(fis);

				storage = new ConcurrentHashMap((Map) ois.readObject());
				ois.close();
			} else {
				file.createNewFile();
				// Write to disk with FileOutputStream
				FileOutputStream fos = new FileOutputStream(file);

				// Write objects to file
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(storage);
				oos.close();
			}
		} catch (IOException e) {
			logger.warning("Error: " + e.toString());
		} catch (ClassNotFoundException e) {
			logger.warning("Error: " + e.toString());
		} finally {
			// Makes sure storage is non-null when read returns.
			if (storage == null) {
				initStorage();
			}
		}
	}

	/**
	 * Save object to cache
	 * 
	 * @param k
	 *            custom string id
	 * @param v
	 *            custom object
	 */
	public void cache(String k, Object v) {

		// Recreates the "objects" map if it is absent, for example after read loaded a map without
		// it.
		if (!storage.containsKey("objects")) {
			storage.put("objects", new ConcurrentHashMap());
		}
		ConcurrentHashMap objects = (ConcurrentHashMap) storage.get("objects");
		objects.put(k, v);
		storage.put("objects", objects);

		// save writes only the settings file, not this map.
		this.save();
	}

	/**
	 * Remove object from cache
	 * 
	 * @param k
	 *            custom string id
	 */
	public void decache(String k) {

		if (!storage.containsKey("objects")) {
			storage.put("objects", new ConcurrentHashMap());
		}
		ConcurrentHashMap objects = (ConcurrentHashMap) storage.get("objects");
		objects.remove(k);
		storage.put("objects", objects);

		this.save();
	}

	/**
	 * Return a certain cached object
	 * 
	 * @param k
	 *            custom string id
	 * @return cached object or null
	 */
	public Object cachedObject(String k) {

		// Even this lookup creates an empty "objects" map when it is missing, so an absent map
		// yields null rather than an exception.
		if (!storage.containsKey("objects")) {
			storage.put("objects", new ConcurrentHashMap());
		}
		ConcurrentHashMap objects = (ConcurrentHashMap) storage.get("objects");
		return objects.get(k);
	}
}
