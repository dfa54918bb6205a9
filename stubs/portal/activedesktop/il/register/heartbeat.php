http://portal.example/activedesktop/il/register/conf.xml
