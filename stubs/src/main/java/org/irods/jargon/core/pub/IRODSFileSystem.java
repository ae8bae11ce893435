/*
 * Stand-in for the iRODS client library, which no registry serves here: the zone is a local
 * folder named by the system property irods.root, and no connection is opened.
 */
package org.irods.jargon.core.pub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.irods.jargon.core.connection.IRODSAccount;
import org.irods.jargon.core.exception.AuthenticationException;
import org.irods.jargon.core.exception.InvalidUserException;
import org.irods.jargon.core.exception.JargonException;
import org.irods.jargon.core.pub.io.IRODSFileFactory;

/**
 * The zone folder holds irods-accounts.txt: a line per user, "username password". An unknown user
 * throws InvalidUserException and a wrong password AuthenticationException.
 */
public class IRODSFileSystem {
	public static final String ACCOUNTS_FILE = "irods-accounts.txt";

	public IRODSFileFactory getIRODSFileFactory(IRODSAccount account) throws JargonException {
		return new IRODSFileFactory(login(account));
	}

	public IRODSAccessObjectFactory getIRODSAccessObjectFactory() {
		return new IRODSAccessObjectFactory(this);
	}

	/** Nothing is open: there is nothing to close. */
	public void closeAndEatExceptions() {
	}

	/** Checks the account against the zone's accounts file and returns the zone folder. */
	File login(IRODSAccount account) throws JargonException {
		String root = System.getProperty("irods.root");
		if (root == null)
			throw new JargonException("the system property irods.root names no zone folder");
		try {
			for (String line : Files.readAllLines(new File(root, ACCOUNTS_FILE).toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.trim().split("\\s+");
				if (fields[0].equals(account.getUserName())) {
					if (fields.length > 1 && fields[1].equals(account.getPassword()))
						return new File(root);
					throw new AuthenticationException("wrong password for " + account.getUserName());
				}
			}
		} catch (IOException e) {
			throw new JargonException("unable to read the accounts of " + root + ": " + e.getMessage());
		}
		throw new InvalidUserException("unknown user " + account.getUserName());
	}
}
