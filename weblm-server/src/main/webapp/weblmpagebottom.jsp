<%@ page session="false" %>
<!-- 
	bottom of page: closes the content cell and the table weblmpagetop.jsp left open.
-->
		</td>
	</tr>
</table>
<jsp:include page="weblmfooter.jsp" />
</body>
</html>
