// Stand-in for the app's chat server, for runs and tests on this machine; it is not that server.
// It takes the socket.io events "client-visit:message" and "client-like:message", and the HTTP
// requests api/user/distance, api/user/block and api/user/review, for the users in users.json,
// and prints one line for each event and request it handles, with the fields it got, and one for
// each socket that disconnects, with the events it sent.
// Listens at HOST:PORT (127.0.0.1:3999 unless set), where the app's "chat.server" setting points.
const http = require('http');
const { Server } = require('socket.io');

const users = require('./users.json');
const reviews = [];
const host = process.env.HOST || '127.0.0.1';
const port = Number(process.env.PORT || 3999);

function find(id) {
  return users.find((user) => user._id === id);
}

// Great-circle distance in metres between two users' stored coordinates.
function metres(a, b) {
  const rad = (degrees) => (degrees * Math.PI) / 180;
  const h = Math.sin(rad(b.latitude - a.latitude) / 2) ** 2
    + Math.cos(rad(a.latitude)) * Math.cos(rad(b.latitude)) * Math.sin(rad(b.longitude - a.longitude) / 2) ** 2;
  return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
}

// Each route takes the JSON body and the query, and gives the status and the JSON answer.
const routes = {
  '/api/user/distance': (body, query) => {
    const me = find(body._id);
    const target = find(query.get('_id'));
    if (!me || !target) return [404, { error: 'unknown user' }];
    const { number1, number2, number3 } = target;
    return [200, { distance: metres(me, target), number1, number2, number3 }];
  },
  '/api/user/block': (body) => {
    const me = find(body._id);
    if (!me || !body.target) return [404, { error: 'unknown user' }];
    const at = me.block.indexOf(body.target);
    if (at < 0) me.block.push(body.target);
    else me.block.splice(at, 1);
    return [200, { block: me.block }];
  },
  '/api/user/review': (body) => {
    reviews.push({ user: body._id, target: body.target, review: body.review });
    return [200, { reviews: reviews.length }];
  },
};

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://stand-in');
  const route = routes[url.pathname];
  if (req.method !== 'POST' || !route) {
    res.writeHead(404).end();
    return;
  }
  let data = '';
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    let body = {};
    try {
      body = JSON.parse(data || '{}');
    } catch (e) {
      // an unreadable body counts as an empty one
    }
    const [status, answer] = route(body, url.searchParams);
    console.log(`POST ${url.pathname}${url.search} authorization=${req.headers.authorization} `
      + `${JSON.stringify(body)} -> ${status} ${JSON.stringify(answer)}`);
    res.writeHead(status, { 'Content-Type': 'application/json' }).end(JSON.stringify(answer));
  });
});

// The app's socket.io-client 1.0 speaks Engine.IO 3.
const io = new Server(server, { allowEIO3: true });
io.on('connection', (socket) => {
  const sent = [];
  ['client-visit:message', 'client-like:message'].forEach((event) => {
    socket.on(event, (message) => {
      sent.push(`${event} to ${message.recipient}`);
      console.log(`${event} ${JSON.stringify(message)}`);
    });
  });
  socket.on('disconnect', (reason) => console.log(`disconnect (${reason}) after ${sent.join(', ') || 'nothing'}`));
});

server.listen(port, host, () => console.log(`chat server stand-in listening at http://${host}:${port}/`));
