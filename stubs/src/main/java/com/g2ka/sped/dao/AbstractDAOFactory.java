package com.g2ka.sped.dao;

/**
 * Stand-in of the host platform (stubs/): the factory of the platform's database access. Here
 * the data live in memory.
 */
public abstract class AbstractDAOFactory {

	private static final AbstractDAOFactory FACTORY = new AbstractDAOFactory() {
		private final LoteDAO loteDAO = new LoteDAO();

		@Override
		public LoteDAO getLoteDAO() {
			return loteDAO;
		}
	};

	public static AbstractDAOFactory getFactory() {
		return FACTORY;
	}

	public abstract LoteDAO getLoteDAO();
}
