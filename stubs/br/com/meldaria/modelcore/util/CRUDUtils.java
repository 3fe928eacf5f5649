/*
 * Stand-in for the platform's CRUDUtils: holder of OpcaoCampo, one option (value and label) of an
 * option field in CRUD metadata.
 */
package br.com.meldaria.modelcore.util;

public class CRUDUtils {

	private CRUDUtils() {
	}

	public static class OpcaoCampo {

		private String valor;
		private String opcao;

		public OpcaoCampo() {
		}

		public void setValor(String valor) {
			this.valor = valor;
		}

		public void setOpcao(String opcao) {
			this.opcao = opcao;
		}

		@Override
		public String toString() {
			return valor + "=" + opcao;
		}
	}
}
