package com.cyderex.bpm.ui.dialogs.condparams;

import static org.junit.Assert.assertEquals;

import com.cyderex.bpm.model.BPMTestModels;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.ui.dialogs.condparams.ExpressionConditionParametersDialogModel.ExpressionModel;
import com.cyderex.bpm.ui.dialogs.condparams.ExpressionConditionParametersDialogModel.Row;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The condition expression of a gateway's flow connector, read into the condition table and
 * written back from it (job: edit a connector's condition values).
 */
public class ExpressionConditionParametersDialogModelTest {

	@Test
	public void valuesWithSpacesComeBackAsTheyWere() throws Exception {
		String expression = "((status == \"Done\")) && ((customer == 'Smith'))";
		BPMTestModels.registerWithImages();
		IMFRootElement project = BPMTestModels.load(IBPMElement.MODEL_ID, "<BPMProject id='prj'><Pool id='pool'>"
				+ "<Parameters id='pars'><Parameter id='par1' name='status' type='string'>"
				+ "<CaseValue id='c1' value='In Progress'/><CaseValue id='c2' value='Done'/></Parameter>"
				+ "<Parameter id='par2' name='customer' type='string'/></Parameters>"
				+ "<Lane id='lane'><ExclusiveGateway id='g' execution='serviceExecution' conditionType='Expression'>"
				+ "<FlowConnector id='f1' to='t2'><Expression>" + expression.replace("&", "&amp;").replace("\"", "&quot;") + "</Expression></FlowConnector>"
				+ "</ExclusiveGateway><Task id='t2'/></Lane></Pool></BPMProject>");
		Row row = new Row((IFlowConnector) project.getElementById("f1"), (IBPMNode) project.getElementById("t2"));
		ExpressionModel model = open(row);
		assertEquals(expression, model.calculateExpressionValue());

		ContentValue status = model.getConditionParameterModelList().get(0).getContentValue();
		status.setValue(status.getType(), Collections.singletonList(
				model.getConditionParameterModelList().get(0).getParameterDescriptor().getAvailableEnumValues().get(0)));
		ContentValue customer = model.getConditionParameterModelList().get(1).getContentValue();
		customer.setValue(customer.getType(), Collections.singletonList(EnumValue.createEnumFreeValue("'John Smith'")));
		row.setExpressionValue(model.calculateExpressionValue());

		List<ExpressionConditionParameterModel> reopened = open(row).getConditionParameterModelList();
		assertEquals("In Progress", reopened.get(0).getContentValue().getText());
		assertEquals("'John Smith'", reopened.get(1).getContentValue().getText());
	}

	private static ExpressionModel open(Row row) {
		ExpressionModel model = new ExpressionModel(row);
		model.start();
		return model;
	}
}
