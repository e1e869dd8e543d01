<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="${charset}">
<title>Suite ${suite.id?c}: ${modelName}</title>
<style>body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:2px 6px}</style>
</head>
<body>
<p><a href="../../index.html">All suites</a></p>
<h1>Suite ${suite.id?c}: ${modelName}</h1>
<p>Started: ${start}<br>Run source: ${suite.runSource!}<br>Runs: ${runCount}<br>Duration: ${suiteMd.duration}<br>Report created: ${timestamp}<br><a href="${download}">Runs as JSON</a></p>
<h2>Runs</h2>
<table>
<tr><th>Run</th><th>Start</th><th>Duration</th><th>Events</th><th>Result</th></tr>
<#list runs as r>
<tr><td><a href="runs/run-${r.id?c}/index.html">Run ${r.id?c}</a></td><td>${r.startTime}</td><td>${r.duration}</td><td>${r.eventCount()}</td><td>${r.result}</td></tr>
</#list>
</table>
</body>
</html>
