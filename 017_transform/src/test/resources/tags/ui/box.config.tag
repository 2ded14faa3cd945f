<Tag body="true"><Attribute name="title" required="true"/><Attribute name="id" type="javaIdentifier"/></Tag>
