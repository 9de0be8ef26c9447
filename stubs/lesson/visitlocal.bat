REM Sample batch file: it stands in for the one that starts the lesson viewer.
REM The recorder reads the HTML file name from the line below.
java -classpath . VisitFrame lesson.html
