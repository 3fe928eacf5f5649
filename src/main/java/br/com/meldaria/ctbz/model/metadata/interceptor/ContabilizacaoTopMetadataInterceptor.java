package br.com.meldaria.ctbz.model.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.interceptor.FieldMetadataInterceptor;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class ContabilizacaoTopMetadataInterceptor implements FieldMetadataInterceptor {

	@Override
	public void interceptMetadata(FieldMetadata field) throws Exception {
		// A parameter that is not configured counts as false.
		Boolean usaNatEmp = MGECoreParameter.getParameterAsBoolean("fin.utiliza.natureza.por.empresa");
		Boolean usaNatCR = MGECoreParameter.getParameterAsBoolean("mgefin.relacao.natureza.conta.bancaria");
		Boolean usaNatProj = MGECoreParameter.getParameterAsBoolean("mgectbz.usa.relacao.natureza.projeto");
		// Nature per company takes precedence and ignores the other two parameters.
		if (usaNatEmp) {
			field.addOption("NATXEMP", "Natureza por Empresa");
		} else {
			// Se nenhum dos dois parametros estiver setado, por padrao entendemos como Natureza por CR
			if (!usaNatCR && usaNatProj) {
				if (usaNatProj) {
					field.addOption("NATXPROJ", "Natureza por Projeto");
				}
			} else {
				// Chosen also when CR and project are both enabled.
				field.addOption("NATXCR", "Natureza por CR");
			}
		}
	}

}
